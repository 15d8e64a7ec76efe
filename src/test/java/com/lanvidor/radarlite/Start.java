package com.lanvidor.radarlite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import beacons.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The start: runs the app as Android would, with the stand-in radio (stubs/) on, and prints its
 * screen. Run it with mvn test -Dtest=Start; the tests start the app through launch() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Android's part: a touch screen, location on, the stand-in radio (Bluetooth on or off), Main
	 * created, started, resumed and visible, and the permissions it asks for allowed or refused.
	 */
	static Main launch(boolean bluetoothOn, boolean allow) throws Exception {
		restart();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(true);
		Radio.on(bluetoothOn);
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle(0);
		if (allow) {
			final String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			main.onRequestPermissionsResult(13, asked, new int[asked.length]);
		} else
			main.onRequestPermissionsResult(13, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
		idle(0);
		return main;
	}

	/** What a new process starts with: the static state of the app's classes, not its files. */
	static void restart() throws Exception {
		UI.uiHandler.removeCallbacksAndMessages(null);
		UI.deviceObserver.unregisterAll();
		UI.devices.clear();
		UI.displayedCount = UI.deviceCount = 0;
		UI.showingList = UI.paused = UI.active = UI.adapterResetPending = false;
		UI.bluetoothRequired = true;
		UI.scanFilters = null;
		UI.radarView = null;
		UI.beaconView = null;
		DEV.selected = null;
		DEV.owner = null;
		Main.fontScale = 0;
		Main.noTouch = false;
		final java.lang.reflect.Field channels = Main.class.getDeclaredField("channelsCreated");
		channels.setAccessible(true);
		channels.set(null, false);
		Cfg.shown = Cfg.trackingEnabled = false;
	}

	/** Runs the main looper for that many seconds of its time. */
	static void idle(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** The text that a view and its children draw, each piece followed by " | ". */
	static String drawn(View v) {
		final StringBuilder s = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(drawn(((ViewGroup) v).getChildAt(i)));
		else {
			final Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
			v.draw(c);
			final ShadowCanvas shadow = shadowOf(c);
			for (int i = 0; i < shadow.getTextHistoryCount(); i++)
				s.append(shadow.getDrawnTextEvent(i).text).append(" | ");
		}
		return s.toString();
	}

	@Test
	public void start() throws Exception {
		final Main main = launch(true, true);
		idle(12);
		System.out.println("Title:  " + main.getTitle());
		System.out.println("Status: " + UI.statusText.getText() + (UI.statusText.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		System.out.println("Screen: " + drawn(main.findViewById(android.R.id.content)));
	}
}
