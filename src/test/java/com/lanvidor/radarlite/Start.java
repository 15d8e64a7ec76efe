package com.lanvidor.radarlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import beacons.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
	static ActivityController<Main> launch(boolean bluetoothOn, boolean allow) throws Exception {
		restart();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(true);
		Radio.on(bluetoothOn);
		final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		final Main main = controller.get();
		idle(0);
		// the permission request is answered here, as by a user who taps Allow or Deny
		if (shadowOf(main).getLastRequestedPermission() != null) {
			shadowOf(main).getNextStartedActivity();
			final String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
			if (allow)
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			main.onRequestPermissionsResult(13, asked, new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		}
		idle(0);
		return controller;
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
		UI.bluetoothAdapter = null;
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

	/** A tap: a finger down and up at x, y of the view. */
	static void tap(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	/** The device list. */
	static ListView list() {
		return (ListView) ((ViewGroup) UI.radarView.getParent()).getChildAt(3);
	}

	/** Opens the list, lets a scan find the beacons and taps the row, which pairs its device. */
	static void pair(int row) {
		tap(UI.beaconView, 10, 10);
		idle(3);
		tap(list().getChildAt(row), 10, 10);
	}

	/** Waits for the threads that write rL. */
	static void saved() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Saver)
				t.join();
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
		final Main main = launch(true, true).get();
		idle(12);
		System.out.println("Title:  " + main.getTitle());
		System.out.println("Status: " + UI.statusText.getText() + (UI.statusText.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		System.out.println("Screen: " + drawn(main.findViewById(android.R.id.content)));
	}
}
