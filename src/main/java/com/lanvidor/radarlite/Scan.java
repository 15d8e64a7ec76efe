/*
 * Keeps scanning running as a foreground service. Its notification reopens the app when tapped,
 * and its stop action restarts this service with action "X". That action marks the UI inactive,
 * stops scanning, idles the radar, lets the screen sleep and stops the service.
 */
package com.lanvidor.radarlite;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

public class Scan extends Service {
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		try {
			if ("X".equals(i.getAction())) {
				UI.active = false;
				UI.stopScanning();
				UI.radarView.idle = true;
				UI.radarView.setKeepScreenOn(false);
				UI.radarView.invalidate();
				stopSelf();
			} else {
				// The channel is the silent one Main creates. If the extras throw, the
				// notification is built without them, and zero defaults add no sound or vibration.
				final Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "lanvidor.scan") : new Notification.Builder(this);
				final Intent in = new Intent(this, Scan.class);
				in.setAction("X");
				try {
					b.setContentIntent(PendingIntent.getActivity(this, 0, UI.mainIntent, 0))
					 .addAction(R.drawable.ntf, MUI.stopScanning, PendingIntent.getService(this, 0, in, 0))
					 .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
				} catch (Exception e) {}
				final Notification n = b.setContentTitle("Radar Lite").setContentText(MUI.inBackgroundMode).setSmallIcon(R.drawable.ntf).build();
				n.defaults = 0;
				startForeground(99, n);
			}
		} catch (Exception e) {}
		return START_NOT_STICKY;
	}
}
