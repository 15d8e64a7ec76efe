package com.lanvidor.radarlite;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * Writes the first 73 bytes of DEV.settings to file rL on its own thread. MODE_PRIVATE replaces
 * the file.
 */
final class Saver extends Thread {
	Saver() {
		super("");
	}
	
	@Override
	public final void run() {
		FileOutputStream os = null;
		try {
			os = DEV.context.openFileOutput("rL", Context.MODE_PRIVATE);
			os.write(DEV.settings, 0, 73);
		} catch (Exception e) {
			Log.e("Radar", "exception", e);
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (Exception e) {}
		}
	}
}
