/*
 * Covers the first launch, tracking the paired device from the radar, and strings that follow the
 * default locale. Every test relaunches through Start.launch with Bluetooth on and permissions
 * allowed, then reads the screen from the text that views draw and the Bluetooth state from
 * Robolectric's shadows, while Start.idle advances the main looper on which the radio posts
 * advertisements each second.
 */
package com.lanvidor.radarlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.view.View;

import java.util.Locale;

import beacons.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1, the start, J4, tracking the paired device, and J12, languages. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
	@Test
	public void startAsksForPermissionsShowsTheRadarAndStartsBluetoothOnAGrant() throws Exception {
		final Main main = Start.launch(true, true).get();
		// Both permissions are asked in one request, location first.
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
			shadowOf(main).getLastRequestedPermission().requestedPermissions);
		// Restart cleared the adapter, so a non-null one shows that the grant started Bluetooth.
		assertNotNull(UI.bluetoothAdapter);
		assertEquals("Select the device | ", Start.drawn(UI.beaconView));
		assertEquals(View.VISIBLE, UI.radarView.getVisibility());
		assertEquals(View.GONE, UI.statusText.getVisibility());
		// the numbers in the code name the app's own small icon and menu icons
		assertEquals("ntf", main.getResources().getResourceEntryName(2130771971));
		assertEquals("cfg", main.getResources().getResourceEntryName(2130837505));
		assertEquals("about", main.getResources().getResourceEntryName(2130837504));
		assertNotNull(main.getDrawable(2130837505));
		final NotificationManager nm = main.getSystemService(NotificationManager.class);
		// Both notification channels exist once the activity is up.
		assertNotNull(nm.getNotificationChannel("lanvidor.scan"));
		assertNotNull(nm.getNotificationChannel("lanvidor.radar"));
	}

	@Test
	public void aTapOnTheRadarTracksThePairedDeviceAndASecondStops() throws Exception {
		Start.launch(true, true);
		Start.pair(0);
		final View radar = UI.radarView;
		Start.tap(radar, radar.getWidth() / 2, radar.getHeight() / 2);
		Start.idle(1);
		// scans look for the paired MAC alone, with a sweep that turns
		assertTrue(UI.radarView.showSweep);
		// At 500 ms of animator time the sweep must stand at 180 degrees, half a turn.
		UI.scanAnimator.setCurrentPlayTime(500);
		assertEquals(180, UI.radarView.sweepAngle);
		assertEquals("C1:00:00:00:00:01", shadowOf(UI.bluetoothAdapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());
		// Ten seconds of advertisements at the beacon's listed signal must draw a distance of 1m.
		Start.idle(10);
		assertEquals("1m | ", Start.drawn(radar));
		// Ad is a record, so the beacon is replaced by a copy with the same bytes and an RSSI of
		// -125.
		Radio.beacons.set(0, new Radio.Ad("C1:00:00:00:00:01", -125, Radio.beacons.get(0).bytes()));
		Start.idle(13);
		assertEquals("weak signal | ", Start.drawn(radar));
		Start.tap(radar, radar.getWidth() / 2, radar.getHeight() / 2);
		assertFalse(UI.radarView.showSweep);
		assertTrue(UI.radarView.idle);
		// The second tap stops scanning outright, leaving no active scan.
		assertTrue(shadowOf(UI.bluetoothAdapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
	}

	@Test
	public void stringsFollowTheLanguage() throws Exception {
		final Locale english = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("pt"));
			Start.launch(true, true);
			assertEquals("Selecione o dispositivo | ", Start.drawn(UI.beaconView));
		} finally {
			// The locale and the loaded strings are put back in finally, so later tests in the
			// same JVM read English even after a failed assertion.
			Locale.setDefault(english);
			MUI.loadLocalizedStrings();
		}
	}
}
