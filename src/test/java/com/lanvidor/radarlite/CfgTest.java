/*
 * Robolectric tests of the settings screen, the about box and key navigation without touch. They
 * open settings with menu item 101 and find controls by their shown text through a depth-first
 * search. They then click those controls and check DEV.settings, the saved rL file, the scan mode
 * of UI.scanSettings and which buttons are checked. The last test turns the touchscreen feature
 * off and grants permissions before building Main itself, so Main.noTouch holds.
 */
package com.lanvidor.radarlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.FileInputStream;

import beacons.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6, the settings, J7, about, and J11, the keys of a device without touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class CfgTest {
	/** The view of the screen that shows that text. */
	private static TextView find(View v, String text) {
		// The whole text must match; the first match in depth-first order wins, and null means
		// none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			final TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null)
				return t;
		}
		return null;
	}

	private static void click(Main main, String text) {
		// The text must be on screen, or the null result throws.
		find(main.findViewById(android.R.id.content), text).performClick();
		// Runs what the click posted before the checks.
		Start.idle(0);
	}

	private static Main openSettings() throws Exception {
		final Main main = Start.launch(true, true).get();
		shadowOf(main).clickMenuItem(101);
		Start.idle(0);
		return main;
	}

	@Test
	public void theMenuOpensSettingsWhoseChangesAreKeptAndAppliedUntilItemOneHundred() throws Exception {
		final Main main = openSettings();
		assertTrue(Cfg.shown);
		assertEquals(MUI.radarSettingsPath, main.getTitle());
		assertTrue(((RadioButton) find(main.findViewById(android.R.id.content), MUI.normalPowerMode)).isChecked());
		assertTrue(find(main.findViewById(android.R.id.content), MUI.filterByMacLabel + "All") != null);
		// 1 is SCAN_MODE_BALANCED, the mode with bits 0x01 and 0x04 clear.
		assertEquals(1, ((ScanSettings) UI.scanSettings).getScanMode());
		click(main, MUI.lowPowerMode);
		click(main, MUI.continueScanning);
		// 0x01 from low power plus 0x20 from continuing scanning.
		assertEquals(0x21, DEV.settings[1]);
		// 0 is SCAN_MODE_LOW_POWER, applied as soon as bit 0x01 is set.
		assertEquals(0, ((ScanSettings) UI.scanSettings).getScanMode());
		Start.saved();
		try (FileInputStream in = main.openFileInput("rL")) {
			// Byte 1 of rL holds the option bits, as in DEV.settings.
			assertEquals(0x21, in.readAllBytes()[1]);
		}
		// Item 100, the back icon, closes the screen and restores the title.
		shadowOf(main).clickMenuItem(100);
		Start.idle(0);
		assertFalse(Cfg.shown);
		assertEquals("Radar", main.getTitle());
		shadowOf(main).clickMenuItem(101);
		Start.idle(0);
		// The reopened screen reads the kept bit.
		assertTrue(((RadioButton) find(main.findViewById(android.R.id.content), MUI.lowPowerMode)).isChecked());
	}

	@Test
	public void lowLatencyAsksFirstAndNoKeepsTheOldChoice() throws Exception {
		final Main main = openSettings();
		click(main, MUI.lowLatencyMode);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(MUI.accuracyBatteryWarning, shadowOf(warning).getMessage());
		// Refusing restores normal latency, and bit 0x04 stays clear.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Start.idle(0);
		assertEquals(0, DEV.settings[1] & 4);
		assertTrue(((RadioButton) find(main.findViewById(android.R.id.content), MUI.normalLatencyMode)).isChecked());
		click(main, MUI.lowLatencyMode);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(0);
		assertEquals(4, DEV.settings[1] & 4);
		// 2 is SCAN_MODE_LOW_LATENCY.
		assertEquals(2, ((ScanSettings) UI.scanSettings).getScanMode());
	}

	@Test
	public void theTypeFilterKeepsOnlyThatKindInTheList() throws Exception {
		final Main main = openSettings();
		click(main, MUI.filterByTypeLabel + "All");
		// Entry 1 stores 1 << 0, that is 1, and shows the first name after All.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Start.idle(0);
		assertEquals(1, DEV.settings[72]);
		assertTrue(find(main.findViewById(android.R.id.content), MUI.filterByTypeLabel + "iBeacon") != null);
		shadowOf(main).clickMenuItem(100);
		Start.idle(0);
		// Tapping the beacon view opens the list, which must then hold only kind-1 devices.
		Start.tap(UI.beaconView, 10, 10);
		Start.idle(3);
		assertEquals(3, Start.list().getAdapter().getCount());
		for (Object device : UI.devices)
			assertEquals(1, ((DEV) device).kind);
	}

	@Test
	public void aboutShowsTheVersionAndCopyright() throws Exception {
		final Main main = Start.launch(true, true).get();
		shadowOf(main).clickMenuItem(102);
		final AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Radar Lite V1.26", shadowOf(about).getTitle());
		assertEquals(MUI.copyright, shadowOf(about).getMessage());
	}

	@Test
	public void withoutTouchKeysMoveFocusBetweenLinkAndRowAndMenuOpensSettings() throws Exception {
		Start.restart();
		// Set before the activity is built, so Main starts in its no-touch mode.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS");
		Radio.on(true);
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		Start.idle(0);
		assertTrue(Main.noTouch);
		// Without touch the beacon view holds focus, so DPAD_CENTER acts on it and opens the list.
		assertTrue(UI.beaconView.isFocused());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		Start.idle(3);
		assertTrue(UI.showingList);
		final View linkRow = Start.list().getChildAt(3);
		linkRow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// The row's background shows the focus: black after LEFT, white after RIGHT.
		assertEquals(0xff000000, ((ColorDrawable) linkRow.getBackground()).getColor());
		linkRow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(0xffffffff, ((ColorDrawable) linkRow.getBackground()).getColor());
		// The MENU key opens settings, just as item 101 does.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Start.idle(0);
		assertTrue(Cfg.shown);
	}
}
