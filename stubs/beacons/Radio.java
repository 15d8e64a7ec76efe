// Stand-in for the Bluetooth radio and the beacons around it, for the start and the tests: a
// device is not rebuilt. It reads stubs/beacons.txt and, while a scan runs on Robolectric's
// BluetoothLeScanner, hands each advertisement that the scan's filters accept to that scan's
// ScanCallback, once a second of the main looper's time, until the scan stops.
package beacons;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Radio implements Runnable {
	/** One beacon in range and what it advertises. */
	public record Ad(String mac, int rssi, byte[] bytes) {}

	/** The beacons in range; a test may take some away or change their signal. */
	public static final List<Ad> beacons = new ArrayList<>();
	private static Handler handler;

	/** Turns the adapter on (or leaves it off) and starts advertising stubs/beacons.txt. */
	public static BluetoothAdapter on(boolean enabled) throws Exception {
		final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(enabled);
		beacons.clear();
		for (String line : Files.readAllLines(Path.of("stubs/beacons.txt"))) {
			final String[] fields = line.replaceAll("#.*", "").trim().split("\\s+", 3);
			if (fields.length == 3)
				beacons.add(new Ad(fields[0], Integer.parseInt(fields[1]), HexFormat.of().parseHex(fields[2].replaceAll("\\s", ""))));
		}
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		handler = new Handler(Looper.getMainLooper());
		handler.post(new Radio());
		return adapter;
	}

	@Override
	public void run() {
		final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner != null)
			for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans()))
				for (Ad ad : new ArrayList<>(beacons)) {
					final ScanResult result = new ScanResult(adapter.getRemoteDevice(ad.mac), ScanRecord.parseFromBytes(ad.bytes), ad.rssi, SystemClock.elapsedRealtimeNanos());
					if (shadowOf(scanner).getActiveScans().contains(scan) && accepts(scan.scanFilters(), result))
						scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
		handler.postDelayed(this, 1000);
	}

	private static boolean accepts(List<ScanFilter> filters, ScanResult result) {
		if (filters == null || filters.isEmpty())
			return true;
		for (ScanFilter f : filters)
			if (f.matches(result))
				return true;
		return false;
	}
}
