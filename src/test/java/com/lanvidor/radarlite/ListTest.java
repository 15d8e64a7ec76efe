/*
 * Drives the device list on Robolectric: opening it from the beacon view, the row each advertised
 * format produces, the removal of beacons that stop advertising, pairing by tap and its survival
 * across a relaunch, the link prompt, record parsing edge cases, and icon placement after a
 * resize. Each test works on a fresh launch with Bluetooth on and permissions allowed, and
 * advances the main looper with Start.idle so the radio hands advertisements to active scans once
 * a second. Rows are read back by rendering views and collecting the text they draw. The tall
 * screen qualifier gives rows room to be laid out as list children, which getChildAt relies on.
 */
package com.lanvidor.radarlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.HexFormat;

import beacons.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J2, finding beacons, J3, pairing one, and J5, a link row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ListTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own launch, and launch
	 * resets the app's static state first.
	 */
	private final Main main = Start.launch(true, true).get();

	/**
	 * Declared only because the field initializer calls launch, which throws a checked Exception,
	 * and Java requires every constructor to declare it.
	 */
	public ListTest() throws Exception {}

	@Test
	public void rowsShowWhatEachFormatAdvertisesAndBackReturns() {
		Start.tap(UI.beaconView, 10, 10);
		assertTrue(UI.showingList);
		// Three seconds gives the radio several rounds of advertisements for the scan before the
		// rows are counted.
		Start.idle(3);
		assertEquals(14, Start.list().getAdapter().getCount());
		final String rows = Start.drawn(Start.list());
		// Each row is checked as a substring of the whole drawn text, so row order is not pinned,
		// and a failure message names the missing row.
		for (String row : new String[] {
				"iBeacon | E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 | MAC C1:00:00:00:00:01",
				"AltBeacon | 0102030405060708090A0B0C0D0E0F10 | MAC C1:00:00:00:00:02",
				"Eddystone | EDD1EBEAC2C95B89A1F6-0A0B0C0D0E0F | MAC C1:00:00:00:00:03",
				"Eddystone | https://example.com | MAC C1:00:00:00:00:04",
				"Eddystone | 23.50°C | 80% | MAC C1:00:00:00:00:05",
				"Eddystone | MAC C1:00:00:00:00:06",
				"RUUVi | 21.50°C | 45% | 95% | MAC C1:00:00:00:00:07",
				"RUUVi | 21.50°C | 45% | 95% | MAC C1:00:00:00:00:08",
				"RUUVi | MAC C1:00:00:00:00:09",
				"Maestro | Tempo Disc | 23.50°C | 45% | 90% | MAC C1:00:00:00:00:0A",
				"Kontakt | 1122334455667788 | 80% | MAC C1:00:00:00:00:0B",
				"BeaconX | 23.50°C | 45% | MAC C1:00:00:00:00:0C",
				"Sensor | 23.50°C | 45% | 100% | MAC C1:00:00:00:00:0D",
				"Plus | 100% | MAC C1:00:00:00:00:0E"})
			assertTrue(row, rows.contains(row));
		// Back hides the list and shows the radar again.
		main.onBackPressed();
		assertFalse(UI.showingList);
		assertEquals(View.GONE, Start.list().getVisibility());
		assertEquals(View.VISIBLE, UI.radarView.getVisibility());
	}

	@Test
	public void devicesNotSeenForAWhileGo() {
		Start.tap(UI.beaconView, 10, 10);
		Start.idle(3);
		// Index 0 holds MAC C1:00:00:00:00:01, which now stops advertising; fifty seconds must be
		// enough for the app to drop that row and only that one.
		Radio.beacons.remove(0);
		Start.idle(50);
		assertEquals(13, Start.list().getAdapter().getCount());
		assertFalse(Start.drawn(Start.list()).contains("C1:00:00:00:00:01"));
	}

	@Test
	public void aTappedRowIsPairedAndBackAfterARestart() throws Exception {
		Start.pair(0);
		assertFalse(UI.showingList);
		// The MAC's six bytes pack into a long in order, so C1:00:00:00:00:01 becomes
		// 0xC10000000001.
		assertEquals(0xC10000000001L, DEV.selected.address);
		assertTrue(Start.drawn(UI.beaconView).contains("MAC C1:00:00:00:00:01"));
		// Waits for the saver threads so the pairing is written before the relaunch, which clears
		// DEV.selected; the row checked next can only come from the saved state.
		Start.saved();
		Start.launch(true, true);
		// An exact match: the beacon view draws one piece of text, so the string ends with a
		// single separator.
		assertEquals("iBeacon | E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 | MAC C1:00:00:00:00:01 | ", Start.drawn(UI.beaconView));
		assertTrue(UI.radarView.toggleable);
	}

	@Test
	public void aLinkRowAsksThenOpensTheLinkOrSaysThereIsNoBrowser() {
		Start.tap(UI.beaconView, 10, 10);
		Start.idle(3);
		// Child 3 is the fourth row, the Eddystone beacon that advertises a URL.
		final View linkRow = Start.list().getChildAt(3);
		Start.tap(linkRow, 10, 10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(MUI.openLinkPrompt, shadowOf(dialog).getTitle());
		assertEquals("https://example.com", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(0);
		// Confirming starts a view intent for the URL and raises no toast.
		final Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com", view.getDataString());
		assertNull(ShadowToast.getLatestToast());

		// With activity checks on, Robolectric throws ActivityNotFoundException when no activity
		// matches the intent, as on a device with no browser, and the app answers with the
		// browserNotFound toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Start.tap(linkRow, 10, 10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(0);
		assertEquals(MUI.browserNotFound, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordsAndDevicesFollowTheRules() {
		final HexFormat hex = HexFormat.of();
		// A device address that does not parse as a MAC makes the record ignored.
		UI.handleScanRecord(-60, hex.parseHex("0303AAFE1116AAFE20000CE41780000001000000A000"), "not a MAC");
		assertTrue(UI.devices.isEmpty());
		// an Eddystone TLM battery above 3000 mV is full, below 2000 mV empty
		UI.handleScanRecord(-60, hex.parseHex("0303AAFE1116AAFE20000CE41780000001000000A000"), "C1:00:00:00:00:20");
		UI.handleScanRecord(-60, hex.parseHex("0303AAFE1116AAFE2000076C1780000001000000A000"), "C1:00:00:00:00:21");
		assertEquals(100, ((DEV) UI.devices.get(0)).battery);
		assertEquals(0, ((DEV) UI.devices.get(1)).battery);
		// a version 1 BlueMaestro has a little-endian temperature and no humidity
		UI.handleScanRecord(-60, hex.parseHex("0BFF3301015A3CEB00000000"), "C1:00:00:00:00:22");
		// 23 * 256 + 128 is 6016.
		assertEquals(23 * 256 + 128, ((DEV) UI.devices.get(2)).temperature);
		// Short.MIN_VALUE marks a humidity the record does not carry.
		assertEquals(Short.MIN_VALUE, ((DEV) UI.devices.get(2)).humidity);
		// a MAC is parsed and written back; kinds that share a bit are the same device
		final DEV unknown = DEV.create("C1:00:00:00:00:2A", (byte) -60), eddystone = DEV.create("C1:00:00:00:00:2A", (byte) -60);
		// Seventeen chars hold six two-digit hex bytes and five colons, written from offset 0.
		assertEquals("C1:00:00:00:00:2A", new String(unknown.toChars(new char[17], 0)));
		eddystone.kind = 2;
		assertTrue(unknown.equals(eddystone));
		// Equality depends on kind as well as address: the same MAC with kinds 1 and 2 no longer
		// matches.
		unknown.kind = 1;
		assertFalse(unknown.equals(eddystone));
	}

	/** Where the row draws its main icon, the last picture that it draws. */
	private static Rect icon(View row) {
		// Each drawBitmap call overwrites the rect, so what remains is the last bitmap drawn; a
		// row that draws none yields an empty rect. The row must already be laid out, since a
		// bitmap needs a non-zero size.
		final Rect at = new Rect();
		row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap picture, Rect from, Rect to, Paint paint) {
				at.set(to);
			}
		});
		return at;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aResizedListPlacesEveryIconAnew() {
		Start.tap(UI.beaconView, 10, 10);
		Start.idle(3);
		// Row 0 is the iBeacon, row 6 the first RUUVi.
		final View iBeacon = Start.list().getChildAt(0), ruuvi = Start.list().getChildAt(6);
		// the Ruuvi icon is loaded when its row is first drawn, then the rows grow wider
		final Rect before = icon(ruuvi);
		// Only the Ruuvi row is widened; the iBeacon row keeps its earlier layout.
		ruuvi.layout(0, 0, 1000, ruuvi.getHeight());
		// These hold only if resizing one row moves the icon placement that both rows draw with:
		// the iBeacon icon leaves its old spot and lands where the wider row puts its own.
		assertNotEquals(before, icon(iBeacon));
		assertEquals(icon(iBeacon), icon(ruuvi));
	}
}
