/*
 * Receives results of the ScanCallback scan that UIHandler starts and hands each record, with its
 * rssi and address, to UI.handleScanRecord. When the feature is unsupported, it drops
 * UI.scanFilters first and shows a toast only when no filters are left. On a registration failure
 * it switches the adapter off once and has UIHandler message 99 switch it back on.
 */
package com.lanvidor.radarlite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

final class ScanListener extends ScanCallback
{
    @Override
    public final void onScanResult(int callbackType, ScanResult scanResult)
    {
        // A result shows registration works, so a later registration failure may reset the adapter
        // again.
        UI.adapterResetPending = false;
        BluetoothDevice device = scanResult.getDevice();
        if (device != null)
        {
            ScanRecord scanRecord = scanResult.getScanRecord();
            if (scanRecord != null)
            {
                UI.handleScanRecord(scanResult.getRssi(), scanRecord.getBytes(), device.getAddress());
            }
        }
    }

    @Override
    public final void onBatchScanResults(List results)
    {
    }

    @Override
    public final void onScanFailed(int errorCode)
    {
        switch (errorCode)
        {
        // -99 takes the same path as an unsupported feature.
        case -99:
        case SCAN_FAILED_FEATURE_UNSUPPORTED:
            // Clearing the filters lets UIHandler's next start scan unfiltered.
            if (UI.scanFilters != null)
                UI.scanFilters = null;
            else
                Toast.makeText(UI.statusText.getContext(), MUI.bluetoothErrorTitle, Toast.LENGTH_SHORT).show();
            break;

        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
            // restart the adapter once, then report the failure
            if (!UI.adapterResetPending)
            {
                // Cleared by the next result; a second failure before any result only shows the
                // hint.
                UI.adapterResetPending = true;
                BluetoothAdapter adapter = UI.bluetoothAdapter;
                if (adapter != null)
                {
                    adapter.disable();
                    // Message 99 enables the adapter after 2.5 s, provided it is off by then.
                    UI.uiHandler.sendMessageDelayed(Message.obtain(UI.uiHandler, 99), 2500L);
                }
            }
            else
            {
                Toast.makeText(UI.statusText.getContext(), MUI.unexpectedErrorHint, Toast.LENGTH_LONG).show();
            }
            break;

        default:
            break;
        }
    }
}
