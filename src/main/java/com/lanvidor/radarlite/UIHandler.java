/*
 * Runs timed steps on the UI thread, chosen by msg.what: 13 shows UI.statusMessage, 23 publishes
 * UI.deviceCount to the list, 99 switches an off adapter back on, and 33 alternates between
 * starting and stopping a scan. Message 33 reposts itself while UI.active, 9.9 s after a start and
 * 3.15 s after a stop, and radarView.showSweep tells which phase comes next. A stop prunes
 * UI.devices of stale entries and of kinds outside the type filter. In the background, a stop also
 * notifies when the paired device has gone unseen.
 */
package com.lanvidor.radarlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class UIHandler extends Handler
{

    UIHandler(Looper l)
    {
        super(l);
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 13:
            UI.statusText.setText(UI.statusMessage);
            break;

        case 23:
            // Inn.getCount reads displayedCount, so the list's size changes only here or after a
            // prune while the list shows.
            UI.displayedCount = UI.deviceCount;
            UI.deviceObserver.notifyChanged();
            break;

        case 33:
        {
            // start a scan, or stop the running one and prune the device list
            long period = 9900L;
            try
            {
                // showSweep is set below only when a scan started, so true means one is running
                // and this step ends it.
                if (UI.radarView.showSweep)
                {
                    UI.stopScanning();
                    ArrayList list = UI.devices;
                    if (!UI.showingList)
                    {
                        UI.radarView.refresh();
                    }
                    else
                    {
                        if (list.size() > 0)
                            UI.setStatusText(MUI.selectDevice);
                    }

                    // time in units of 2048 ms
                    int currentTime_hi = (int)(System.currentTimeMillis() >>> 11);

                    // A lastSeen below this is more than 8 units, about 16 s, old.
                    int maximumTime = currentTime_hi - 8;
                    int previousSize = list.size();
                    DEV selectedDevice = UI.beaconView.device;

                    // Requires a touch device that is paused with bit 0x80 clear.
                    boolean inBackground = !Main.noTouch && UI.paused && DEV.settings[1] >= 0;
                    // Widened from a byte: -1 stays all ones, so every kind passes the filter
                    // test.
                    int scanFilter = DEV.settings[72];
                    int listSize = previousSize;
                    int j = 0;
                    // A removal shifts the next entry into slot j, so j advances only past kept
                    // entries.
                    while (j < listSize)
                    {
                        try
                        {
                            DEV existingDevice = (DEV)list.get(j);
                            // The same rule as DEV.equals: equal address and kinds sharing a bit.
                            boolean isSelectedDevice = selectedDevice != null &&
                                (selectedDevice.kind & existingDevice.kind) != 0 &&
                                selectedDevice.address == existingDevice.address;
                            // notify that the selected device has not been seen recently
                            if (inBackground &&
                                existingDevice.lastSeen < maximumTime &&
                                isSelectedDevice)
                            {
                                try
                                {
                                    Context context = UI.beaconView.getContext();
                                    Notification.Builder builder;
                                    // From Android O a notification needs a channel id.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        builder = new Notification.Builder(context, "lanvidor.radar");
                                    else
                                        builder = new Notification.Builder(context);
                                    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (manager != null)
                                    {
                                        Notification notification = builder
                                            .setContentTitle(MUI.deviceUnreachable)
                                            .setContentText(selectedDevice.name != null ? new String(selectedDevice.name) : "")
                                            .setSmallIcon(R.drawable.ntf)
                                            .setContentIntent(PendingIntent.getActivity(context, 0, UI.mainIntent, 0))
                                            .setAutoCancel(true)
                                            .build();
                                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

                                        // Fixed id 1, so each repeat on later stops replaces the
                                        // earlier notice instead of stacking.
                                        manager.notify(null, 1, notification);
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }

                            // At now = 1000 units, maximumTime is 992: lastSeen 990 is kept,
                            // lastSeen 985 notifies yet stays, since it is at least 984, and
                            // lastSeen 983 is removed. Kind 2 under filter 1 fails because 2 & 1 =
                            // 0, which is not 2.
                            if (existingDevice.lastSeen >= maximumTime - 8 &&
                                (existingDevice.kind & scanFilter) == existingDevice.kind)
                            {
                                j ++;
                                continue;
                            }

                            list.remove(j);
                            listSize --;
                        }
                        catch (Exception e)
                        {
                            // A failing entry ends the pass; listSize still counts the entries not
                            // yet checked.
                            break;
                        }
                    }
                    // Updated on the radar view too; displayedCount follows here only while the
                    // list shows, otherwise on message 23.
                    UI.deviceCount = listSize;
                    if (previousSize != listSize &&
                        UI.showingList)
                    {
                        UI.displayedCount = UI.deviceCount;
                        UI.deviceObserver.notifyChanged();
                    }
                    // The rest before the next start.
                    period = 3150L;
                }
                else if ((UI.showingList || (UI.radarView.toggleable && !UI.radarView.idle)) &&
                    UI.bluetoothAdapter != null &&
                    UI.bluetoothAdapter.isEnabled())
                {
                    BluetoothAdapter adapter = UI.bluetoothAdapter;
                    UI.radarView.distance = Integer.MAX_VALUE;
                    boolean scanning;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Filters apply only on the radar, and the list scans unfiltered;
                        // UI.scanFilters may be null once ScanListener dropped them.
                        List filters = !UI.showingList ? (List)UI.scanFilters : null;
                        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                        // getBluetoothLeScanner returns null while Bluetooth is off.
                        if (scanner != null)
                        {
                            scanner.startScan(filters, (ScanSettings)UI.scanSettings, (ScanCallback)UI.scanCallback);
                            scanning = true;
                        }
                        else
                        {
                            scanning = false;
                        }
                    }
                    else
                    {
                        // Relies on UI.scanCallback being a LeScanCallback on these versions;
                        // otherwise the cast throws and the catch below logs it.
                        scanning = adapter.startLeScan(null, (BluetoothAdapter.LeScanCallback)UI.scanCallback);
                    }
                    // When nothing started, showSweep stays false and the next step tries again.
                    if (scanning)
                    {
                        UI.radarView.showSweep = true;

                        if (UI.showingList)
                        {
                            UI.setStatusText(MUI.stayNearBeacon);
                        }
                        else
                        {
                            UI.statusText.setVisibility(View.GONE);
                        }

                        // begin the animation
                        UI.scanAnimator.start();
                    }
                    period = 9900L;
                }
                else
                {
                    // Reached when no scan is wanted or when the adapter is missing or off; the
                    // status says Bluetooth is disabled either way.
                    UI.setStatusText(MUI.bluetoothDisabled);
                    UI.statusText.setVisibility(View.VISIBLE);
                    period = 9900L;
                }
            }
            catch (Exception e)
            {
                Log.e("Radar", "exception", e);
                period = 9900L;
            }

            // schedule the next step
            if (UI.active)
                UI.uiHandler.sendMessageDelayed(Message.obtain(UI.uiHandler, 33), period);
            break;
        }

        case 99:
        {
            BluetoothAdapter adapter = UI.bluetoothAdapter;
            // Only a fully off adapter is enabled; one still turning off is left for the next
            // message 99.
            if (adapter != null &&
                adapter.getState() == BluetoothAdapter.STATE_OFF)
                adapter.enable();
            break;
        }

        default:
            break;
        }
    }
}
