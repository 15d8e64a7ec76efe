/*
 * Passes each LeScanCallback result that has both a device and a record to UI.handleScanRecord,
 * the path ScanListener also uses.
 */
package com.lanvidor.radarlite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LegacyScanListener implements BluetoothAdapter.LeScanCallback
{
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[])
    {
        if (device != null &&
            scanRecord != null)
        {
            UI.handleScanRecord(rssi, scanRecord, device.getAddress());
        }
    }
}
