/*
 * Checks how the app reports and recovers from four troubles: Bluetooth off, a refused permission,
 * location off and failing scans. Each test relaunches with Start.launch, then changes
 * Robolectric's shadows of the adapter or location manager, or calls the activity's and scan
 * callback's methods directly, and checks the status text, dialogs, toasts and started activities.
 */
package com.lanvidor.radarlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J10: Bluetooth off, permission refused, location off and failing scans. */
@RunWith(RobolectricTestRunner.class)
public class TroubleTest {
	@Test
	public void bluetoothOffIsShownAndItsEnablingAskedForAndAnswered() throws Exception {
		final Main main = Start.launch(false, true).get();
		assertEquals(MUI.bluetoothDisabled, UI.statusText.getText().toString());
		assertEquals(View.VISIBLE, UI.statusText.getVisibility());
		// With Bluetooth off the app asks to enable it through an activity started for a result;
		// that intent is reused to deliver both answers below.
		final ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());

		// A cancel leaves the status showing.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		Start.idle(0);
		assertEquals(View.VISIBLE, UI.statusText.getVisibility());
		// The adapter is switched on before the OK result arrives, as after a real grant, and then
		// the status hides.
		shadowOf(UI.bluetoothAdapter).setEnabled(true);
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
		Start.idle(0);
		assertEquals(View.GONE, UI.statusText.getVisibility());
	}

	@Test
	public void aRefusedPermissionIsShownAndNothingScans() throws Exception {
		Start.launch(true, false);
		assertEquals(MUI.permissionDenied, UI.statusText.getText().toString());
		assertEquals(View.VISIBLE, UI.statusText.getVisibility());
		// A tap on the beacon view leaves the permission message in place.
		Start.tap(UI.beaconView, 10, 10);
		assertEquals(MUI.permissionDenied, UI.statusText.getText().toString());
		Start.idle(3);
		// Without the grant nothing scans, so no device appears even after three seconds of
		// advertisements.
		assertTrue(UI.devices.isEmpty());
	}

	@Test
	public void locationOffOffersItsSettings() throws Exception {
		final Main main = Start.launch(true, true).get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Location is switched off and the grant is delivered again, so the app checks location
		// anew and offers a dialog whose positive button opens the location settings.
		shadowOf(main.getSystemService(LocationManager.class)).setLocationEnabled(false);
		main.onRequestPermissionsResult(13, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, new int[] {PackageManager.PERMISSION_GRANTED});
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(MUI.locationOff, shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void scanFailuresDropTheFilterOrRestartTheAdapterOnceThenSaySo() throws Exception {
		Start.launch(true, true);
		Start.pair(0);
		final ScanCallback callback = (ScanCallback) UI.scanCallback;
		// Pairing has set a filter for the paired MAC.
		assertNotNull(UI.scanFilters);
		// The first failure with code 4 drops the filter with no toast; a second, with no filter
		// left to drop, reports the error.
		callback.onScanFailed(4);
		assertNull(UI.scanFilters);
		assertNull(ShadowToast.getLatestToast());
		callback.onScanFailed(4);
		assertEquals(MUI.bluetoothErrorTitle, ShadowToast.getTextOfLatestToast());

		// Code 2 turns the adapter off; a second failure shows the hint, and three seconds later
		// the adapter is on again.
		callback.onScanFailed(2);
		assertFalse(UI.bluetoothAdapter.isEnabled());
		callback.onScanFailed(2);
		assertEquals(MUI.unexpectedErrorHint, ShadowToast.getTextOfLatestToast());
		Start.idle(3);
		assertTrue(UI.bluetoothAdapter.isEnabled());
	}
}
