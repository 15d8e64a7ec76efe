/*
 * Robolectric tests of tracking in the background. Each test pairs the first simulated beacon,
 * taps the radar centre to track it, sets the option bits and pauses the activity. One test
 * follows the Scan service from its start, through its foreground notice and stop action, back to
 * the resumed app. Two tests remove and restore the paired beacon and read the notification
 * titles, expecting unreachable then in range, or nothing when bits 0x40 and 0x80 are set.
 */
package com.lanvidor.radarlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import beacons.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J8, tracking in the background, and J9, its notifications. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final ActivityController<Main> app = Start.launch(true, true);

	public BackgroundTest() throws Exception {}

	/** Pairs the iBeacon, starts tracking it and leaves the app with these option bits. */
	private void trackThenLeave(int options) {
		Start.pair(0);
		final View radar = UI.radarView;
		Start.tap(radar, radar.getWidth() / 2, radar.getHeight() / 2);
		Start.idle(1);
		// Written after the tap and before pause so the background code reads these bits; 0x20
		// alone leaves both notices on.
		DEV.settings[1] = (byte) options;
		app.pause();
	}

	/**
	 * Joins the titles with ';' and cancels every notice, so each call sees only what came since
	 * the previous call.
	 */
	private String notified() {
		final NotificationManager nm = app.get().getSystemService(NotificationManager.class);
		final StringBuilder titles = new StringBuilder();
		for (Notification n : shadowOf(nm).getAllNotifications())
			titles.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(';');
		nm.cancelAll();
		return titles.toString();
	}

	@Test
	public void leavingWhileTrackingRunsTheScanServiceUntilStopOrReturn() {
		trackThenLeave(0x20);
		final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Scan.class.getName(), started.getComponent().getClassName());
		final Scan service = Robolectric.buildService(Scan.class, started).create().startCommand(0, 1).get();
		final Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(MUI.inBackgroundMode, n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(MUI.stopScanning, n.actions[0].title);
		assertTrue(UI.radarView.showSweep);

		// The action's saved intent is sent to a fresh service, which must stop itself and end the
		// sweep.
		final Scan stopped = Robolectric.buildService(Scan.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).create().startCommand(0, 2).get();
		assertTrue(shadowOf(stopped).isStoppedBySelf());
		assertFalse(UI.radarView.showSweep);
		// Leaves time for any pending scan step, then expects no active LE scan.
		Start.idle(15);
		assertTrue(shadowOf(UI.bluetoothAdapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

		app.resume();
		assertEquals(Scan.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void inTheBackgroundThePairedDeviceLeavingAndComingBackIsNotified() {
		trackThenLeave(0x20);
		final Radio.Ad paired = Radio.beacons.remove(0);
		// Long enough for a prune to find the beacon stale; repeats share notification id 1, so a
		// single title is expected.
		Start.idle(40);
		assertEquals(MUI.deviceUnreachable + ";", notified());
		Radio.beacons.add(paired);
		Start.idle(15);
		assertEquals(MUI.deviceInRange + ";", notified());
	}

	@Test
	public void switchedOffNotificationsStayQuiet() {
		// Bits 0x40 and 0x80 set silence both notices.
		trackThenLeave(0x20 | 0x40 | 0x80);
		final Radio.Ad paired = Radio.beacons.remove(0);
		Start.idle(40);
		Radio.beacons.add(paired);
		Start.idle(15);
		assertEquals("", notified());
	}
}
