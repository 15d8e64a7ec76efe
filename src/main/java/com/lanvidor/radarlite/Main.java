/*
 * Sets up the activity: on the first creation in a process it records display density, font scale
 * and whether touch input is missing, then requests location and, on newer systems, notification
 * permission, and creates the notification channels. The radar fragment becomes the content, and
 * the settings fragment is pushed over it from the menu or, on devices without touch, from keys. A
 * granted location answer turns Bluetooth back on through that fragment.
 */
package com.lanvidor.radarlite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

public final class Main extends Activity {
	private UI ui;
	static boolean noTouch;
	private static boolean channelsCreated;
	static float fontScale;
	static int densityDpi;
	
	@Override
	public final void onCreate(Bundle b) {
		super.onCreate(b);
		// The static values stay zero only until the first activity in the process fills them. If
		// reading the metrics throws, s and dpi stay 0 and the clamps give 0.75 and 120.
		if (fontScale == 0) {
			int dpi = 0;
			float s = 0;
			try {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				dpi = dm.densityDpi;
				s = dm.scaledDensity;
				PackageManager pm = getPackageManager();
				if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) || pm.hasSystemFeature("android.software.leanback") || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION))
					noTouch = true;
			} catch (Exception e) {}
			if (s < 0.75f)
				s = 0.75f;
			if (dpi < 120)
				dpi = 120;
			densityDpi = dpi;
			fontScale = s;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			try {
				int pid = Process.myPid();
				int uid = Process.myUid();
				String[] p = null;
				// Location is requested only when neither fine nor coarse access is granted, and
				// Bluetooth stays off until the answer reaches onRequestPermissionsResult.
				if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED && checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED) {
					UI.bluetoothRequired = false;
					p = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkPermission(Manifest.permission.POST_NOTIFICATIONS, pid, uid) != PackageManager.PERMISSION_GRANTED)
					p = p != null ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS} : new String[] {Manifest.permission.POST_NOTIFICATIONS};
				if (p != null)
					requestPermissions(p, 13);
			} catch (Exception e) {
				Log.e("Radar", "exception", e);
			}
		// The static flag creates the channels once per process. "lanvidor.scan" is silent and
		// does not vibrate, for the notification Scan posts, while "lanvidor.radar" vibrates.
		if (!noTouch && !channelsCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			try {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null) {
					NotificationChannel nc = new NotificationChannel("lanvidor.scan", "Radar", NotificationManager.IMPORTANCE_DEFAULT);
					nc.enableVibration(false);
					nc.setSound(null, null);
					nm.createNotificationChannel(nc);
					NotificationChannel beaconChannel = new NotificationChannel("lanvidor.radar", "Beacons", NotificationManager.IMPORTANCE_DEFAULT);
					beaconChannel.enableVibration(true);
					nm.createNotificationChannel(beaconChannel);
					channelsCreated = true;
				}
			} catch (Exception e) {}
		// A recreated activity keeps the fragments it restored, the settings screen among them, and
		// finds its UI by tag.
		if (b == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, ui = new UI(), "UI").commit();
		else
			ui = (UI) getFragmentManager().findFragmentByTag("UI");
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem i) {
		try {
			switch (i.getItemId()) {
				// 100 pops the back stack. 101 stops scanning before pushing settings onto the
				// back stack, so Back returns to the radar. 102 shows the about dialog.
				case 100:
					getFragmentManager().popBackStack();
					return true;
				case 101:
					UI.stopScanning();
					getFragmentManager().beginTransaction().replace(android.R.id.content, new Cfg()).addToBackStack(null).commit();
					return true;
				case 102:
					new AlertDialog.Builder(this).setIcon(R.mipmap.icon).setTitle("Radar Lite V1.26").setPositiveButton("OK", null).setMessage(MUI.copyright).show();
					return true;
			}
		} catch (Exception e) {
			Log.e("Radar", "exception", e);
		}
		return false;
	}
	
	@Override
	public final void onBackPressed() {
		try {
			// While the beacon list shows outside settings, Back returns to the radar view instead
			// of leaving the activity.
			if (!Cfg.shown && UI.showingList)
				UI.showRadarView(true);
			else
				super.onBackPressed();
		} catch (Exception e) {
			Log.e("Radar", "exception", e);
		}
	}
	
	@Override
	public final boolean dispatchKeyEvent(KeyEvent e) {
		// Only devices without touch reroute keys, and only outside settings; UP events always
		// take the default path.
		if (noTouch && !Cfg.shown && e.getAction() != KeyEvent.ACTION_UP)
			switch (e.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					// isLongPress is set on the repeat sent after the long-press timeout, so a
					// short press keeps its normal select action.
					if (!e.isLongPress())
						return super.dispatchKeyEvent(e);
					// a long press opens the settings like the menu keys
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_SETTINGS:
					UI.stopScanning();
					getFragmentManager().beginTransaction().replace(android.R.id.content, new Cfg()).addToBackStack(null).commit();
					return true;
			}
		return super.dispatchKeyEvent(e);
	}
	
	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only the first result is checked. That is location whenever location was requested,
		// because location is placed first in the array.
		if (requestCode == 13 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			UI.bluetoothRequired = true;
			ui.initBluetooth(this);
		}
	}
	
	@Override
	public final void onWindowFocusChanged(final boolean f) {
		super.onWindowFocusChanged(f);
		if (f)
			try {
				// Zero clears any flags hiding the system bars each time the window regains focus.
				getWindow().getDecorView().setSystemUiVisibility(0);
			} catch (Exception e) {}
	}
}
