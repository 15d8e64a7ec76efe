/*
 * Runs a Bluetooth LE radar screen as a Fragment. It switches between a radar view for one
 * selected device and a list of nearby devices, starts and stops platform scans, and turns raw
 * advertisement bytes into DEV entries. handleScanRecord parses one record, updates the selected
 * device in beaconView and the distance estimate on radarView, then merges the result into the
 * shared devices list, which is capped at 64 entries. Nearly all state is static and shared across
 * fragment instances; status text, list refreshes and delayed scan requests are queued on
 * uiHandler as messages 13, 23 and 33. Lifecycle methods set the order of work: onCreateView
 * builds the views and checks the adapter, onActivityResult handles the enable request, and
 * onPause and onResume stop scanning, start or stop the Scan service, or schedule a new scan.
 */
package com.lanvidor.radarlite;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is static, so views, scan objects and the device list outlive a single fragment
 * instance; onCreateView decides whether a new instance rebuilds them or reuses them.
 */
public final class UI extends Fragment
{
    static TextView statusText;
    static Radar radarView;
    static Beacon beaconView;

    static int displayedCount;
    /**
     * Set at the end of each handleScanRecord call to the number of list entries left after
     * filtering and any addition.
     */
    static int deviceCount;

    /**
     * Filled by initBluetooth and onActivityResult. It may stay null when the device has no
     * adapter, and each stop and status path checks for that before using it.
     */
    static BluetoothAdapter bluetoothAdapter;
    /**
     * Holds a one-element List with a ScanFilter for the paired address once setScanFilter
     * succeeds. Below API 21, or when the address is null, it keeps its earlier value.
     */
    static Object scanFilters;
    /**
     * Built by buildScanSettings from the mode bits in DEV.settings[1]; onCreateView only builds
     * it on API 21 and later.
     */
    static Object scanSettings;
    /**
     * Typed Object because the static initializer stores a ScanListener on API 21 and later, or a
     * LegacyScanListener below that. stopScanning casts it to the callback type for the same API
     * branch, so the two choices must stay in step.
     */
    static final Object scanCallback;

    static Intent mainIntent;

    /**
     * Cleared in onPause when scanning stops in the foreground-only case, and set again in every
     * onResume.
     */
    static boolean active;
    /**
     * While false, both showRadarView and showListView show the permission-denied text, and
     * onCreateView skips initBluetooth.
     */
    static boolean bluetoothRequired = true;
    /**
     * True while the device list is on screen. It picks which view onCreateView restores, limits
     * the paired-device update in handleScanRecord to radar mode, and lets list refresh messages
     * be queued.
     */
    static boolean showingList;
    /**
     * Set in onPause and cleared in onResume; handleScanRecord only raises the in-range
     * notification while it is set.
     */
    static boolean paused;
    static boolean adapterResetPending;

    private static LinearLayout rootLayout;
    private static ListView deviceListView;
    private static Intent scanServiceIntent;
    /**
     * The same instance backs the device list and receives every animator update, so it sees each
     * frame of the scan animation.
     */
    private static final Inn listAdapter = new Inn();

    static final DataSetObservable deviceObserver = new DataSetObservable();
    /**
     * Holds the latest text passed to setStatusText; that method only stores it here and queues
     * message 13, without touching the TextView.
     */
    static CharSequence statusMessage = "";

    /**
     * Scratch space for decoding Eddystone URLs. Each decoded URL is copied into its own array
     * before it is stored, so the buffer is reused on every call. At 108 characters, decoding
     * stops once the next character or suffix would not fit.
     */
    private static final char[] decodeBuffer = new char[108];
    /**
     * Exactly 17 characters; selectBeacon fills it through device.toChars and reads all 17 back as
     * the filter address, and it is also handed to the Beacon constructor.
     */
    private static final char[] macBuffer = new char[17];

    /**
     * One array serves two URL scheme codes each: code 0 copies all 11 characters of httpPrefix
     * and code 2 only its first 7; code 1 copies all 12 of httpsPrefix and code 3 only its first
     * 8.
     */
    private static final char[] httpPrefix = { 'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.' };
    private static final char[] httpsPrefix = { 'h', 't', 't', 'p', 's', ':', '/', '/', 'w', 'w', 'w', '.' };

    /**
     * Indexed directly by URL bytes 0 to 13. The first seven entries end in a slash, and the last
     * seven repeat the same domains without it, so the order must not change.
     */
    private static final char[][] domainSuffixes = {
        { '.', 'c', 'o', 'm', '/' },
        { '.', 'o', 'r', 'g', '/' },
        { '.', 'e', 'd', 'u', '/' },
        { '.', 'n', 'e', 't', '/' },
        { '.', 'i', 'n', 'f', 'o', '/' },
        { '.', 'b', 'i', 'z', '/' },
        { '.', 'g', 'o', 'v', '/' },
        { '.', 'c', 'o', 'm' },
        { '.', 'o', 'r', 'g' },
        { '.', 'e', 'd', 'u' },
        { '.', 'n', 'e', 't' },
        { '.', 'i', 'n', 'f', 'o' },
        { '.', 'b', 'i', 'z' },
        { '.', 'g', 'o', 'v' }
    };

    /**
     * Raw list of DEV objects. handleScanRecord adds to it (at most 64 entries) and drops entries
     * whose kind no longer passes the scan filter.
     */
    static final ArrayList devices = new ArrayList();
    /**
     * Its height is reset in every onCreateView to 38 times Main.fontScale; for example, a scale
     * of 1.5 gives 57 pixels.
     */
    static final ViewGroup.LayoutParams fullWidthParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Bound to the main looper. This file uses message 13 after a status change, 23 for a
     * throttled list refresh and 33 for a delayed scan request.
     */
    static final Handler uiHandler = new UIHandler(Looper.getMainLooper());
    static final ValueAnimator scanAnimator;
    static
    {
        // Counts from 0 to 50 every second with a linear interpolator and repeats without end;
        // only stopScanning ends it here.
        scanAnimator = ValueAnimator.ofInt(0, 50).setDuration(1000L);
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setInterpolator(new LinearInterpolator());
        scanAnimator.addUpdateListener(listAdapter);
        // The branch here must match the casts in stopScanning, because a wrong callback type
        // would make that cast fail.
        scanCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ScanListener() : new LegacyScanListener();
    }

    /**
     * Removes any scan request still queued by scheduleScan. The rest runs only while
     * radarView.showSweep marks a scan as running, and clearing that flag first makes a second
     * call do nothing. It then hides the status text in radar mode, ends the animator and stops
     * the platform scan.
     */
    static final void stopScanning()
    {
        uiHandler.removeMessages(33);
        if (radarView.showSweep)
        {
            radarView.showSweep = false;
            if (!showingList)
                statusText.setVisibility(View.GONE);
            setStatusText("");
            scanAnimator.end();
            BluetoothAdapter adapter = bluetoothAdapter;
            if (adapter != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // The scanner is null-checked because the adapter can return none, for example
                    // while Bluetooth is off.
                    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                    if (scanner != null)
                        scanner.stopScan((ScanCallback)scanCallback);
                }
                else
                {
                    adapter.stopLeScan((BluetoothAdapter.LeScanCallback)scanCallback);
                }
            }
        }
    }

    /**
     * Decodes one raw advertisement into a fresh DEV from DEV.create, then merges it twice: into
     * beaconView.device when in radar mode, and into the devices list. rssi is a signed reading
     * such as -70, and only its low byte is kept in the DEV.
     */
    static final void handleScanRecord(int rssi, byte[] scanRecord, String deviceAddr)
    {
        // A reading whose low byte is 0 becomes -1, so the value stored in a DEV is never 0.
        if ((byte)rssi == 0)
            rssi = -1;

        ArrayList list = devices;
        DEV scanResult = DEV.create(deviceAddr, (byte)rssi);
        // Results whose address bits from DEV.typeShift upward differ from DEV.typeValue are
        // dropped before any parsing or merging.
        if (scanResult.address >>> DEV.typeShift != DEV.typeValue)
            return;

        // each advertising structure is a length byte followed by a type byte and its payload
        int dataLength = scanRecord.length;
        // nodeStart points at a structure's type byte, and nodeLength counts that type byte plus
        // its payload.
        int nodeStart;
        int nodeLength;
        // Every case below that moves nodeStart forward also shrinks nodeLength by the same
        // amount, so nodeStart + nodeLength still lands on the next length byte. Advancing one
        // without the other would misalign every later structure in the record.
        for (int scanRecordPos = 0; scanRecordPos < dataLength; scanRecordPos = nodeStart + nodeLength)
        {
            nodeStart = scanRecordPos + 1;
            nodeLength = scanRecord[scanRecordPos] & 0xff;
            // A zero length, or one that runs past the record, ends parsing. Fields already taken
            // from earlier structures are still merged below.
            if (nodeLength == 0 || nodeLength + nodeStart > dataLength)
                break;

            switch (scanRecord[nodeStart])
            {
                // manufacturer-specific data
                case -1: // 0xff
                    // Runs only when no earlier structure in this record has set kind, and needs
                    // payload bytes 1 and 2 to be 51 and 1 with at least five bytes counted.
                    if (nodeLength > 4 &&
                        scanRecord[nodeStart + 1] == 51 &&
                        scanRecord[nodeStart + 2] == 1 &&
                        scanResult.kind == -1)
                    {
                        scanResult.rssi = (byte)rssi;
                        scanResult.kind = 64;

                        // Byte 3 is read as a signed byte, so values of 128 and above become
                        // negative and match none of the layouts below.
                        int id1 = scanRecord[nodeStart + 3];
                        // Scans the whole record, not just this structure, from index 2 for a
                        // fixed byte pattern at offsets 0, 6, 7 and 11. Stopping at the length
                        // minus 11 keeps i + 11 inside the array. A match forces id1 to 1.
                        for (int i = 2, count = dataLength - 11; i < count; i ++)
                        {
                            if (scanRecord[i] == 84 &&
                                scanRecord[i + 6] == 68 &&
                                scanRecord[i + 7] == 105 &&
                                scanRecord[i + 11] == 84)
                            {
                                id1 = 0x01;
                                break;
                            }
                        }
                        scanResult.idPart1 = id1;

                        // id1 selects the layout. Id 1 reads two readings from bytes 7 then 6. Ids
                        // 13, 22, 23, 27 and 113 read four readings from bytes 9 to 12 and then
                        // fall through to read the battery from byte 4. Ids 32, 33 and 42 read
                        // only the battery. Any other id leaves just kind, rssi and idPart1 set.
                        switch (id1)
                        {
                            case 1:
                                if (nodeLength > 7)
                                    scanResult.setReadings(scanRecord[nodeStart + 7], scanRecord[nodeStart + 6], (byte)0, (byte)0);
                                break;

                            case 13:
                            case 22: // 0x16
                            case 23: // 0x17
                            case 27: // 0x1b
                            case 113: // 0x71
                                if (nodeLength > 12)
                                    scanResult.setReadings(scanRecord[nodeStart + 9], scanRecord[nodeStart + 10], scanRecord[nodeStart + 11], scanRecord[nodeStart + 12]);
                                // fall through
                            case 32: // 0x20
                            case 33: // 0x21
                            case 42: // 0x2a
                                scanResult.battery = scanRecord[nodeStart + 4];
                                break;
                        }
                    }

                    // company identifier 0x0499, data format in the next byte
                    else if (nodeLength >= 17 &&
                        scanRecord[nodeStart + 1] == (byte)0x99 &&
                        scanRecord[nodeStart + 2] == 4)
                    {
                        // Reached only when the branch above did not match; bytes 1 and 2 carry
                        // the identifier low byte first. The byte after them selects format 3, 5
                        // or 8, and any other value leaves the result untouched.
                        switch (scanRecord[nodeStart + 3])
                        {
                            case 3:
                            {
                                scanResult.kind = 8;

                                int pos = nodeStart + 4;

                                // humidity in half percent steps, stored as 8.8 fixed point
                                int humidity = scanRecord[pos] & 0xff;
                                // Raw values up to 200 count half percents. For example, raw 101
                                // gives (100 << 7) = 50 << 8 plus 0x7f for the odd bit, about 50.5
                                // percent. Anything above 200 becomes -32768, the value the merge
                                // code treats as absent.
                                scanResult.humidity = humidity <= 200 ? (short)(-(humidity & 1) & 0x7f | (humidity & 0xfe) << 7) : (short)-32768;

                                // temperature as sign-magnitude integer part and hundredths
                                int fraction = scanRecord[pos + 2] & 0xff;
                                // whole is a signed byte whose top bit is used as a sign flag
                                // below, not two's complement.
                                int whole = scanRecord[pos + 1];
                                short temperature;
                                // A whole byte of -1 together with a fraction of 255 marks a
                                // missing reading.
                                if (whole == -1 && fraction == 255)
                                {
                                    temperature = -32768;
                                }
                                else
                                {
                                    // Hundredths above 99 count as 0. scaled turns hundredths into
                                    // 1/256 steps; for example, 50 gives (12800 + 50) / 100 = 128.
                                    if (fraction > 99)
                                        fraction = 0;
                                    int scaled = ((fraction << 8) + 50) / 100;
                                    // For a negative value the fraction is folded into the whole
                                    // part. For example, byte 0x85 with fraction 50 gives whole
                                    // -5, then -6 with scaled 128, which is -6 + 0.5 = -5.5.
                                    if ((whole & 0x80) != 0)
                                    {
                                        whole = -(whole & 0x7f);
                                        if (whole < 0 && scaled != 0)
                                        {
                                            whole --;
                                            scaled = 256 - scaled;
                                        }
                                    }
                                    temperature = (short)(scaled | whole << 8);
                                }
                                scanResult.temperature = temperature;

                                // The battery value is the big-endian 16-bit number from payload
                                // bytes 11 and 12, passed through unchanged.
                                scanResult.setBatteryVoltage((scanRecord[pos + 11] & 0xff) << 8 | scanRecord[pos + 12] & 0xff);

                                scanResult.rssi = (byte)rssi;
                                break;
                            }

                            case 5:
                            {
                                scanResult.kind = 8;

                                int pos = nodeStart + 4;

                                // temperature in 0.005 degree steps, converted to 8.8 fixed point
                                short temperature = (short)(scanRecord[pos] << 8 | scanRecord[pos + 1] & 0xff);
                                // -32768 is the sensor's missing value and is kept as the absent
                                // marker.
                                if (temperature != -32768)
                                {
                                    // (x % 200 << 7) / 100 rescales 1/200 steps to 1/256. Raw 4500
                                    // gives whole 22 and fraction 128, which is 22.5. Raw -300
                                    // gives fraction 127 and whole -1, then whole -2 with fraction
                                    // 129, which is about -1.5.
                                    int fraction = ((temperature % 200 << 7) + 50) / 100;
                                    if (fraction < 0)
                                        fraction = -fraction;
                                    int whole = temperature / 200;
                                    if (whole < 0 && fraction != 0)
                                    {
                                        whole --;
                                        fraction = 256 - fraction;
                                    }
                                    temperature = (short)(fraction | whole << 8);
                                }
                                scanResult.temperature = temperature;

                                // humidity in 0.0025 percent steps, converted to 8.8 fixed point
                                short humidity = -32768;
                                // Raw values up to 40000 count 1/400 percent steps. For example,
                                // 20200 gives 50 << 8 | (51200 + 200) / 400 = 128, which is 50.5
                                // percent; anything larger stays absent.
                                int raw = (scanRecord[pos + 2] & 0xff) << 8 | scanRecord[pos + 3] & 0xff;
                                if (raw <= 40000)
                                    humidity = (short)(raw / 400 << 8 | ((raw % 400 << 8) + 200) / 400);
                                scanResult.humidity = humidity;

                                // Only a longer payload has the voltage field. It is the top 11
                                // bits of bytes 12 and 13 plus 1600; for example, 0x5a00 >>> 5 =
                                // 720 gives 2320.
                                if (nodeLength > 17)
                                    scanResult.setBatteryVoltage((((scanRecord[pos + 12] & 0xff) << 8 | scanRecord[pos + 13] & 0xff) >>> 5) + 1600);

                                int txPower;
                                // A 17-byte structure has no power byte, so the raw reading is
                                // used. Otherwise the low five bits of byte 17 apply: 31 skips the
                                // conversion, and any other code gives code times 2 minus 40 (for
                                // example, 22 gives 4). A result of 0, from code 20, falls back to
                                // the reading.
                                if (nodeLength != 17)
                                {
                                    txPower = scanRecord[nodeStart + 17] & 0x1f;
                                    if (txPower != 31)
                                    {
                                        txPower = (txPower << 1) - 40;
                                        if ((byte)txPower == 0)
                                            txPower = rssi;
                                    }
                                }
                                else
                                {
                                    txPower = rssi;
                                }
                                // For format 5 the stored rssi is this transmit-power figure, not
                                // the received reading.
                                scanResult.rssi = (byte)txPower;
                                break;
                            }

                            // Format 8 yields no readings here; only kind, the encrypted flag and
                            // the raw reading are kept.
                            case 8:
                                scanResult.kind = 8;
                                scanResult.encrypted = true;
                                scanResult.rssi = (byte)rssi;
                                break;
                        }
                    }

                    // iBeacon / AltBeacon layout
                    else if (nodeLength >= 26)
                    {
                        // nodeLength gives up the 26 bytes consumed below: the type byte, 2
                        // company bytes, 2 layout bytes, 16 identifier bytes, 4 more identifier
                        // bytes and the power byte.
                        nodeLength -= 26;

                        // Payload bytes 3 and 4 equal to be ac give kind 4; any other pair gives
                        // kind 1.
                        scanResult.kind = (byte)((scanRecord[nodeStart + 3] == (byte)190 && scanRecord[nodeStart + 4] == (byte)172) ? 4 : 1); // 0xbeac
                        nodeStart += 5;

                        // The 16-byte identifier is split big-endian into two longs, and the next
                        // 4 bytes into an int, so byte order within each part is kept.
                        long idPart1 = 0L, idPart2 = 0L;
                        int idPart3 = 0;
                        int limit = nodeStart + 8;
                        while (nodeStart < limit)
                            idPart1 = (idPart1 << 8) | (scanRecord[nodeStart ++] & 0xff);
                        limit = nodeStart + 8;
                        while (nodeStart < limit)
                            idPart2 = (idPart2 << 8) | (scanRecord[nodeStart ++] & 0xff);
                        limit = nodeStart + 4;
                        while (nodeStart < limit)
                            idPart3 = (idPart3 << 8) | (scanRecord[nodeStart ++] & 0xff);

                        scanResult.idPart1 = idPart1;
                        scanResult.idPart2 = idPart2;
                        scanResult.idPart3 = idPart3;
                        // The byte after the identifiers is the calibrated power, passed raw
                        // together with the reading.
                        scanResult.setTxPower(rssi, scanRecord[nodeStart ++]);
                    }
                    break;

                // name
                case 8: // shortened local name
                case 9: // full local name
                {
                    // skipping tag byte
                    nodeStart ++;
                    // remainder counts only the name bytes, without the type byte.
                    int remainder = nodeLength - 1;
                    // only keep the first 33 characters
                    int actualNameLength = remainder > 33 ? 33 : remainder;
                    // nodeLength keeps the bytes beyond the 33 kept, so together with the advanced
                    // nodeStart the outer loop still skips the whole structure.
                    nodeLength = remainder - actualNameLength;

                    char[] nameChars = new char[actualNameLength];
                    for (int i = 0; i < actualNameLength; i ++)
                    {
                        int val = scanRecord[nodeStart ++] & 0xff;
                        // Bytes outside 32 to 126 become spaces, so the name array is exactly
                        // actualNameLength printable characters long.
                        if (val < ' ' || val > '~') // printable ascii only
                            val = ' ';
                        nameChars[i] = (char)val;
                    }
                    scanResult.name = nameChars;
                    break;
                }

                // service data with a 16-bit uuid
                case 22: // 0x16
                    // skipping tag byte
                    nodeStart ++;
                    // After the type byte, the structure needs more than 3 bytes: the two UUID
                    // bytes plus at least two payload bytes.
                    nodeLength --;
                    if (nodeLength > 3)
                    {
                        nodeLength -= 2;
                        // The UUID bytes are combined in the order they arrive, so a case such as
                        // 0xaafe means byte aa followed by fe.
                        int serviceType = ((scanRecord[nodeStart] & 0xff) << 8) | (scanRecord[nodeStart + 1] & 0xff);
                        nodeStart += 2;
                        switch (serviceType)
                        {
                            // The first payload byte is taken as the battery value.
                            case 0x00ff:
                                scanResult.battery = scanRecord[nodeStart];
                                break;

                            case 0x6afe:
                            {
                                boolean readIds;
                                // The frame byte selects how much header to skip before any
                                // identifiers, and whether the frame is a field list instead.
                                switch (scanRecord[nodeStart])
                                {
                                    // Frame 1 is marked encrypted and then parsed exactly like
                                    // frame 2.
                                    case 1:
                                        scanResult.encrypted = true;
                                        // fall through
                                    case 2:
                                        // Needs at least 10 bytes. The battery sits at offset 4
                                        // and the power byte at offset 5, stored minus 65, and
                                        // then 6 bytes are skipped before the identifiers.
                                        if (nodeLength >= 10)
                                        {
                                            readIds = true;
                                            scanResult.battery = scanRecord[nodeStart + 4];
                                            scanResult.setTxPower(rssi, scanRecord[nodeStart + 5] - 65);
                                            nodeStart += 6;
                                            nodeLength -= 6;
                                            break;
                                        }
                                        readIds = false;
                                        break;

                                    // Needs at least 4 bytes. After the frame byte, the rest is a
                                    // list of fields that can fill temperature, battery and
                                    // humidity; no identifiers are read.
                                    case 3:
                                        if (nodeLength >= 4)
                                        {
                                            scanResult.kind = 32;
                                            nodeStart ++;
                                            nodeLength --;
                                            // length-prefixed fields: length, field type, value
                                            while (nodeLength > 2)
                                            {
                                                int available = nodeLength - 2;
                                                // Each field is a length byte (counting the type
                                                // byte and value), a type byte and the value. A
                                                // length of 0, or one past the data, is clamped to
                                                // what remains. For example, bytes 3, 19, 0x80, 0x09
                                                // give a 2-byte type-19 value read low byte first,
                                                // 0x0980, which is 9.5.
                                                int fieldLength = (scanRecord[nodeStart] & 0xff) - 1;
                                                if (fieldLength < 0 || fieldLength > available)
                                                    fieldLength = available;
                                                int field = nodeStart + 2;
                                                switch (scanRecord[nodeStart + 1])
                                                {
                                                    // Type 5 uses the second value byte as whole
                                                    // degrees, and type 11 uses the first; a value of
                                                    // 128 means no reading and leaves temperature as it
                                                    // was.
                                                    case 5:
                                                    {
                                                        if (fieldLength < 2)
                                                            break;
                                                        int value = scanRecord[field + 1] & 0xff;
                                                        if (value != 128)
                                                            scanResult.temperature = (short)(value << 8);
                                                        break;
                                                    }
                                                    case 11:
                                                    {
                                                        int value = scanRecord[field] & 0xff;
                                                        if (value != 128)
                                                            scanResult.temperature = (short)(value << 8);
                                                        break;
                                                    }
                                                    // Type 12 stores the first value byte as the
                                                    // battery; type 18 stores a whole-percent humidity,
                                                    // ignoring negative bytes.
                                                    case 12:
                                                        scanResult.battery = scanRecord[field];
                                                        break;
                                                    case 18:
                                                    {
                                                        byte value = scanRecord[field];
                                                        if (value >= 0)
                                                            scanResult.humidity = (short)(value << 8);
                                                        break;
                                                    }
                                                    case 19:
                                                        if (fieldLength > 1)
                                                            scanResult.temperature = (short)(scanRecord[field + 1] << 8 | scanRecord[field] & 0xff);
                                                        break;
                                                }
                                                // Moves past the length byte, the type byte and the
                                                // clamped value, keeping nodeStart and nodeLength in
                                                // step.
                                                nodeStart = field + fieldLength;
                                                nodeLength = available - fieldLength;
                                            }
                                        }
                                        readIds = false;
                                        break;

                                    case 5:
                                        // Needs at least 9 bytes; the power byte is at offset 1,
                                        // stored minus 65, and 5 bytes are skipped.
                                        if (nodeLength >= 9)
                                        {
                                            readIds = true;
                                            scanResult.setTxPower(rssi, scanRecord[nodeStart + 1] - 65);
                                            nodeStart += 5;
                                            nodeLength -= 5;
                                            break;
                                        }
                                        readIds = false;
                                        break;

                                    default:
                                        readIds = false;
                                        break;
                                }

                                // Up to the last 8 bytes go to idPart2, and whatever precedes them
                                // (at most 8) goes to idPart1. For example, 16 bytes split 8 and
                                // 8, 10 bytes split 2 and 8, and 6 bytes leave idPart1 at 0 and
                                // put all 6 in idPart2.
                                if (readIds)
                                {
                                    scanResult.kind = 32;
                                    long id1 = 0L;
                                    int mlen = nodeLength - 8;
                                    if (mlen > 0)
                                    {
                                        if (mlen > 8)
                                            mlen = 8;
                                        nodeLength -= mlen;
                                        mlen += nodeStart;
                                        while (nodeStart < mlen)
                                            id1 = (id1 << 8) | (scanRecord[nodeStart ++] & 0xff);
                                    }
                                    mlen = nodeLength > 8 ? 8 : nodeLength;
                                    nodeLength -= mlen;
                                    mlen += nodeStart;
                                    long id2 = 0L;
                                    while (nodeStart < mlen)
                                        id2 = (id2 << 8) | (scanRecord[nodeStart ++] & 0xff);

                                    scanResult.idPart1 = id1;
                                    scanResult.idPart2 = id2;
                                }
                                break;
                            }

                            // Eddystone
                            case 0xaafe:
                                // kind is set to 2 for any frame under this UUID, even one the
                                // switch below does not parse.
                                scanResult.kind = 2;
                                switch (scanRecord[nodeStart])
                                {
                                    case 0x00:
                                        // UID frame
                                        if (nodeLength >= 18)
                                        {
                                            // Needs 18 bytes. The power byte is stored minus 41,
                                            // so -20 becomes -61, and then the 8-byte namespace
                                            // and 8-byte instance are read big-endian.
                                            scanResult.setTxPower(rssi, scanRecord[nodeStart + 1] - 41);
                                            nodeLength -= 18;
                                            nodeStart += 2;
                                            long namespaceId = 0L;
                                            int limit = nodeStart + 8;
                                            while (nodeStart < limit)
                                                namespaceId = (namespaceId << 8) | (scanRecord[nodeStart ++] & 0xff);
                                            long instanceId = 0L;
                                            limit = nodeStart + 8;
                                            while (nodeStart < limit)
                                                instanceId = (instanceId << 8) | (scanRecord[nodeStart ++] & 0xff);
                                            scanResult.idPart1 = namespaceId;
                                            scanResult.idPart2 = instanceId;
                                        }
                                        break;

                                    case 0x10:
                                        // URL frame
                                        nodeStart ++;
                                        // From here nodeLength counts only the bytes after the
                                        // frame byte.
                                        nodeLength --;
                                        // Accepts 3 to 19 bytes after the frame byte: power,
                                        // scheme and at least one URL byte.
                                        if (nodeLength >= 3 &&
                                            nodeLength < 20)
                                        {
                                            scanResult.setTxPower(rssi, scanRecord[nodeStart] - 41);
                                            nodeLength -= 2;
                                            nodeStart += 2;
                                            char[] prefix = httpPrefix;
                                            int written = 0;
                                            int prefixLength;
                                            // An unknown scheme code copies no prefix and steps
                                            // back one byte, so the scheme byte itself is decoded
                                            // as URL text.
                                            switch (scanRecord[nodeStart - 1])
                                            {
                                                case 0:
                                                    prefixLength = 11;
                                                    break;

                                                case 1:
                                                    prefix = httpsPrefix;
                                                    prefixLength = 12;
                                                    break;

                                                case 2:
                                                    prefixLength = 7;
                                                    break;

                                                case 3:
                                                    prefix = httpsPrefix;
                                                    prefixLength = 8;
                                                    break;

                                                default:
                                                    prefixLength = 0;
                                                    break;
                                            }
                                            if (prefixLength != 0)
                                            {
                                                System.arraycopy(prefix, 0, decodeBuffer, 0, prefixLength);
                                                written = prefixLength;
                                            }
                                            else
                                            {
                                                nodeLength ++;
                                                nodeStart --;
                                            }
                                            while (nodeLength > 0)
                                            {
                                                nodeLength --;
                                                int val = scanRecord[nodeStart ++] & 0xff;
                                                if (val < 14)
                                                {
                                                    // expansion code for a domain suffix
                                                    char[] suffix = domainSuffixes[val];
                                                    int suffixLength = suffix.length;
                                                    if (written + suffixLength > decodeBuffer.length)
                                                        break;
                                                    System.arraycopy(suffix, 0, decodeBuffer, written, suffixLength);
                                                    written += suffixLength;
                                                }
                                                else if (val > 31 && // printable ascii only
                                                    val < 127)
                                                {
                                                    if (written >= decodeBuffer.length)
                                                        break;
                                                    decodeBuffer[written ++] = (char)val;
                                                }
                                            }

                                            // Copies exactly the decoded length out of the shared
                                            // buffer, so later calls cannot change the stored URL.
                                            char[] urlChars = new char[written];
                                            System.arraycopy(decodeBuffer, 0, urlChars, 0, written);
                                            scanResult.url = urlChars;
                                        }
                                        break;

                                    case 0x20:
                                        // TLM frame
                                        nodeStart ++;
                                        nodeLength --;
                                        // Needs at least 5 bytes after the frame byte. Version 0
                                        // reads the voltage from bytes 1 and 2 and a signed 8.8
                                        // temperature from bytes 3 and 4; version 1 only marks the
                                        // result encrypted.
                                        if (nodeLength >= 5)
                                        {
                                            switch (scanRecord[nodeStart])
                                            {
                                                case 0:
                                                    scanResult.setBatteryVoltage(((scanRecord[nodeStart + 1] & 0xff) << 8) | (scanRecord[nodeStart + 2] & 0xff));
                                                    scanResult.temperature = (short)((scanRecord[nodeStart + 3] << 8) | (scanRecord[nodeStart + 4] & 0xff));
                                                    break;

                                                case 1:
                                                    scanResult.encrypted = true;
                                                    break;
                                            }
                                        }
                                        break;

                                    // The byte after the frame byte is skipped together with the
                                    // flag byte, which then selects optional two-byte big-endian
                                    // fields in a fixed order: bit 0 voltage, bit 1 temperature,
                                    // bit 2 humidity.
                                    case 0x21:
                                        nodeStart ++;
                                        nodeLength --;
                                        if (nodeLength > 3)
                                        {
                                            nodeStart += 2;
                                            nodeLength -= 2;

                                            // The field order is fixed, so a cleared flag shifts
                                            // every later field two bytes earlier.
                                            byte flagBits = scanRecord[nodeStart - 1];
                                            if ((flagBits & 0x01) != 0)
                                            {
                                                scanResult.setBatteryVoltage(((scanRecord[nodeStart] & 0xff) << 8) | (scanRecord[nodeStart + 1] & 0xff));
                                                nodeStart += 2;
                                                nodeLength -= 2;
                                            }
                                            if (nodeLength > 1 && (flagBits & 0x02) != 0)
                                            {
                                                scanResult.temperature = (short)((scanRecord[nodeStart] << 8) | (scanRecord[nodeStart + 1] & 0xff));
                                                nodeStart += 2;
                                                nodeLength -= 2;
                                            }
                                            if (nodeLength > 1 && (flagBits & 0x04) != 0)
                                            {
                                                scanResult.humidity = (short)((scanRecord[nodeStart] << 8) | (scanRecord[nodeStart + 1] & 0xff));
                                                nodeStart += 2;
                                                nodeLength -= 2;
                                            }
                                        }
                                        break;

                                    // Only the power byte (minus 41) and the encrypted flag are
                                    // taken from this frame.
                                    case 0x30:
                                        // EID frame
                                        scanResult.setTxPower(rssi, scanRecord[nodeStart + 1] - 41);
                                        scanResult.encrypted = true;
                                        break;
                                }
                                break;

                            case 0xabfe:
                            {
                                // Frames other than 112 and 96 leave the result untouched,
                                // including kind.
                                byte frameType = scanRecord[nodeStart];
                                if (frameType != 112 && frameType != 96)
                                    break;
                                scanResult.kind = 16;
                                scanResult.setTxPower(rssi, scanRecord[nodeStart + 1] - 41);
                                if (frameType == 112 && nodeLength >= 5)
                                {
                                    // values in tenths, converted to 8.8 fixed point
                                    int pos = nodeStart + 3;
                                    // Humidity is present only in payloads of 7 or more bytes.
                                    boolean hasSecondValue = nodeLength >= 7;
                                    short temperature = -32768;
                                    // Temperature in tenths, where -1 and -32768 mean absent. For
                                    // example, raw 235 gives whole 23 << 8 and tenths 5 become
                                    // (1280 + 5) / 10 = 128, which is 23.5.
                                    int raw = scanRecord[pos] << 8 | scanRecord[pos + 1] & 0xff;
                                    if (raw != -1 && (short)raw != -32768)
                                    {
                                        short whole = (short)(raw / 10 << 8);
                                        int tenths = raw % 10;
                                        if (tenths < 0)
                                            tenths = -tenths;
                                        temperature = (short)(((tenths << 8) + 5) / 10 | whole);
                                    }
                                    scanResult.temperature = temperature;

                                    short humidity;
                                    if (hasSecondValue)
                                    {
                                        // Humidity is read big-endian from payload bytes 5 and 6.
                                        // Raw 456 gives 45 << 8 | (1536 + 5) / 10 = 154, about
                                        // 45.6; zero or negative values are absent.
                                        int high = scanRecord[pos + 2] << 8;
                                        pos += 3;
                                        int raw2 = high | scanRecord[pos] & 0xff;
                                        if (raw2 > 0)
                                            humidity = (short)(((raw2 % 10 << 8) + 5) / 10 | raw2 / 10 << 8);
                                        else
                                            humidity = -32768;
                                    }
                                    else
                                    {
                                        humidity = -32768;
                                    }
                                    scanResult.humidity = humidity;
                                }
                                break;
                            }

                            case 0xe1ff:
                                // kind is set to 1 for any data under this UUID, even when the
                                // frame check below fails.
                                scanResult.kind = 1;
                                // The first byte must be 0xa1. Frame 1 carries the battery, a
                                // 16-bit temperature and an optional humidity, with -128 meaning
                                // absent; frame 8 carries the battery and a name starting at
                                // offset 9.
                                if (nodeLength >= 5 && scanRecord[nodeStart] == (byte)0xa1)
                                {
                                    byte frameType = scanRecord[nodeStart + 1];
                                    if (frameType == 1)
                                    {
                                        scanResult.battery = scanRecord[nodeStart + 2];

                                        short temperature = (short)((scanRecord[nodeStart + 3] << 8) | (scanRecord[nodeStart + 4] & 0xff));
                                        if (temperature == -128)
                                            temperature = -32768;
                                        scanResult.temperature = temperature;

                                        if (nodeLength >= 7)
                                        {
                                            short humidity = (short)((scanRecord[nodeStart + 5] << 8) | (scanRecord[nodeStart + 6] & 0xff));
                                            if (humidity == -128)
                                                humidity = -32768;
                                            scanResult.humidity = humidity;
                                        }
                                    }
                                    else if (frameType == 8 &&
                                        nodeLength >= 10)
                                    {
                                        scanResult.battery = scanRecord[nodeStart + 2];
                                        int remainder = nodeLength - 9;
                                        nodeStart += 9;
                                        // only keep the first 33 characters
                                        int actualNameLength = remainder > 33 ? 33 : remainder;
                                        // nodeLength keeps the bytes beyond the 33-character name,
                                        // so the outer loop still steps over the whole structure.
                                        nodeLength = remainder - actualNameLength;

                                        char[] nameChars = new char[actualNameLength];
                                        for (int i = 0; i < actualNameLength; i ++)
                                        {
                                            int val = scanRecord[nodeStart ++] & 0xff;
                                            if (val < 32 || val > 126) // printable ascii only
                                                val = 32;
                                            nameChars[i] = (char)val;
                                        }

                                        scanResult.name = nameChars;
                                    }
                                }
                                break;
                        }
                    }
                    break;
            }
        }

        // Bit 64 of this byte turns off the in-range notification below.
        byte settingsFlags = DEV.settings[1];
        boolean pairedDeviceChanged = false;

        // time in units of 2048 ms
        int currentTime_hi = (int)(System.currentTimeMillis() >>> 11);

        // selected device
        if (!showingList)
        {
            DEV pairedDevice = beaconView.device;
            // The selected device is updated from the result before the list merge; this only
            // happens in radar mode.
            if (scanResult.equals(pairedDevice))
            {
                // The identifying fields (kind, identifiers, name) are filled only while still
                // empty, and any such fill is written at once through DEV.save. The readings
                // further down only trigger a redraw.
                if (pairedDevice.kind == -1 &&
                    scanResult.kind != -1)
                {
                    pairedDeviceChanged = true;
                    pairedDevice.kind = scanResult.kind;
                }

                if ((pairedDevice.idPart1 + pairedDevice.idPart2) == 0L &&
                    (scanResult.idPart1 + scanResult.idPart2) != 0L)
                {
                    pairedDeviceChanged = true;
                    pairedDevice.idPart1 = scanResult.idPart1;
                    pairedDevice.idPart2 = scanResult.idPart2;
                    pairedDevice.idPart3 = scanResult.idPart3;
                }
                if (pairedDevice.name == null &&
                    scanResult.name != null)
                {
                    pairedDeviceChanged = true;
                    pairedDevice.name = scanResult.name;
                }

                if (pairedDeviceChanged)
                    DEV.save();

                // copy additional metadata present in the result

                if (scanResult.encrypted &&
                    !pairedDevice.encrypted)
                {
                    pairedDeviceChanged = true;
                    pairedDevice.encrypted = true;
                }

                // Temperature and humidity are copied as a pair whenever temperature is present,
                // so a result without humidity writes -32768 into the paired humidity.
                short temperature = scanResult.temperature;
                if (temperature != -32768)
                {
                    short humidity = scanResult.humidity;
                    if (humidity != pairedDevice.humidity ||
                        temperature != pairedDevice.temperature)
                        pairedDeviceChanged = true;
                    pairedDevice.temperature = temperature;
                    pairedDevice.humidity = humidity;
                }

                byte battery = scanResult.battery;
                // Battery values of zero or below never overwrite the stored one.
                if (battery > 0 &&
                    battery != pairedDevice.battery)
                {
                    pairedDevice.battery = battery;
                    pairedDeviceChanged = true;
                }

                if (pairedDevice.url == null &&
                    scanResult.url != null)
                {
                    pairedDeviceChanged = true;
                    pairedDevice.url = scanResult.url;
                }

                if (pairedDeviceChanged)
                    beaconView.invalidate();

                // estimate distance from the ratio of the received signal to the reference signal
                int distance_cm;
                // A reading at or above the stored reference gives the minimum of 1. Otherwise the
                // two negative values are divided; for example, -90 against -60 gives a ratio of
                // 1.5, and 0.89976 * 1.5^7.7095 + 0.111 rounds to 21.
                if (rssi >= pairedDevice.rssi)
                {
                    distance_cm = 1;
                }
                else
                {
                    double ratio = rssi / (double)pairedDevice.rssi;
                    // At a ratio of 2.015514 the formula reaches about 200, so larger ratios are
                    // capped there rather than evaluated.
                    if (ratio >= 2.015514)
                    {
                        distance_cm = 200;
                    }
                    else
                    {
                        distance_cm = (int)Math.round(0.89976 * Math.pow(ratio, 7.7095) + 0.111);
                    }
                }

                radarView.updateDistance(distance_cm);

                // Notifies only on touch devices, while paused, with settings bit 64 clear, and
                // when at least ten 2048 ms ticks (over about 18 seconds) have passed since the
                // last sighting. Any failure is swallowed.
                if (!Main.noTouch &&
                    paused &&
                    (settingsFlags & 64) == 0 &&
                    (currentTime_hi - pairedDevice.lastSeen) > 9)
                {
                    try
                    {
                        Context context = beaconView.getContext();
                        Notification.Builder builder;
                        // API 26 and later need a channel id on the builder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            builder = new Notification.Builder(context, "lanvidor.radar");
                        else
                            builder = new Notification.Builder(context);
                        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null)
                        {
                            // The device name is shown when known, otherwise the raw address
                            // string passed in.
                            String contentText = pairedDevice.name != null ? new String(pairedDevice.name) : deviceAddr;

                            Notification notification = builder
                                .setContentTitle(MUI.deviceInRange)
                                .setContentText(contentText)
                                .setSmallIcon(R.drawable.ntf)
                                .setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, 0))
                                .setAutoCancel(true)
                                .build();
                            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                            // Always uses a null tag and id 1, so each new alert replaces the
                            // previous one.
                            manager.notify(null, 1, notification);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                // lastSeen is updated only after the gap test, so the test compares against the
                // previous sighting.
                pairedDevice.lastSeen = currentTime_hi;
            }
        }

        boolean deviceListChanged = false;

        // filter devices and create new entry if nothing already exists for the result
        int scanFilter = DEV.settings[72];

        // scanFilter is a kind mask: an entry passes when every bit of its kind is in it. For
        // example, a mask of 12 keeps kinds 4 and 8 but drops kind 2, and kind -1 passes only an
        // all-ones mask.
        int existingDeviceCount = list.size();
        boolean deviceFound = false;
        int j = 0;
        while (j < existingDeviceCount)
        {
            try
            {
                DEV device = (DEV)list.get(j);
                // no longer passes the scan filter: remove
                if ((device.kind & scanFilter) != device.kind)
                {
                    // j is not advanced after a removal, so the entry that moves into slot j is
                    // checked next.
                    list.remove(j);
                    existingDeviceCount --;
                    deviceListChanged = true;
                    continue;
                }

                j ++;

                // An entry matches when the address is equal and the kinds share a bit; a stored
                // kind of -1 shares bits with any kind.
                if (device.address != scanResult.address ||
                    (device.kind & scanResult.kind) == 0)
                    continue;

                device.lastSeen = currentTime_hi;

                if (device.kind == -1 &&
                    scanResult.kind != -1)
                {
                    device.kind = scanResult.kind;
                    deviceListChanged = true;
                }

                if ((device.idPart1 + device.idPart2) == 0L &&
                    (scanResult.idPart1 + scanResult.idPart2) != 0L)
                {
                    device.idPart1 = scanResult.idPart1;
                    device.idPart2 = scanResult.idPart2;
                    device.idPart3 = scanResult.idPart3;
                    deviceListChanged = true;
                }

                // rssi only ever rises, so each entry keeps the strongest reading seen.
                if (rssi > device.rssi)
                    device.rssi = (byte)rssi;

                if (scanResult.encrypted &&
                    !device.encrypted)
                {
                    deviceListChanged = true;
                    device.encrypted = true;
                }

                short temperature = scanResult.temperature;
                if (temperature != -32768 &&
                    temperature != device.temperature)
                {
                    device.temperature = temperature;
                    deviceListChanged = true;
                }

                short humidity = scanResult.humidity;
                if (humidity != -32768 &&
                    humidity != device.humidity)
                {
                    device.humidity = humidity;
                    deviceListChanged = true;
                }

                byte battery = scanResult.battery;
                if (battery > 0 &&
                    battery != device.battery)
                {
                    device.battery = battery;
                    deviceListChanged = true;
                }

                char[] nameChars = scanResult.name;
                if (nameChars != null && device.name == null)
                {
                    device.name = nameChars;
                    deviceListChanged = true;
                }

                nameChars = scanResult.url;
                if (nameChars != null && device.url == null)
                {
                    device.url = nameChars;
                    deviceListChanged = true;
                }

                // The loop keeps going after a match, so every matching entry is updated and
                // filtered in the same pass.
                deviceFound = true;
            }
            catch (Exception e)
            {
                // Any exception ends the pass early, and the addition and count below still run
                // with what was gathered so far.
                break;
            }
        }

        // a new device listing can be added
        if (!deviceFound &&
            existingDeviceCount < 64 &&
            (scanResult.kind & scanFilter) == scanResult.kind)
        {
            // A new entry is added only when nothing matched, fewer than 64 entries remain, and
            // its kind passes the filter.
            deviceListChanged = true;

            // lastSeen is set on the new entry right after it is built.
            DEV newDevice = new DEV(scanResult.address, scanResult.idPart1, scanResult.idPart2, scanResult.idPart3, scanResult.kind, scanResult.rssi,
                scanResult.url, scanResult.temperature, scanResult.humidity, scanResult.battery, scanResult.encrypted);
            newDevice.lastSeen = currentTime_hi;
            list.add(newDevice);
            existingDeviceCount ++;
        }

        // Counts entries after removals and any addition, not just those seen in this result.
        deviceCount = existingDeviceCount;

        // At most one refresh is pending at a time, so a burst of changes while the list is shown
        // causes one message 23 after 250 ms.
        if (deviceListChanged &&
            showingList &&
            !uiHandler.hasMessages(23))
        {
            Message m = Message.obtain(uiHandler, 23);
            uiHandler.sendMessageDelayed(m, 250L);
        }
    }

    // handle selection of paired device
    static final void selectBeacon(Beacon view)
    {
        // A running scan is always stopped first, whichever branch follows.
        stopScanning();

        // Passing beaconView itself switches to the list; any other Beacon with a device becomes
        // the new selection.
        if (view == beaconView)
        {
            showListView();
        }
        else
        {
            DEV device = view.device;
            if (device != null)
            {
                // The radar's distance state and label are reset before the new device is shown.
                radarView.shownDistance = -1;
                radarView.distance = Integer.MAX_VALUE;
                radarView.showLabel = false;
                beaconView.device = device;
                DEV.selected = device;
                DEV.save();
                radarView.toggleable = true;

                // Takes 17 characters that device.toChars writes into macBuffer, stores them as
                // beaconView.name and uses them as the scan filter address.
                setScanFilter(beaconView.name = new String(device.toChars(macBuffer, 0), 0, 17));

                // Passing true stops any scan and marks the radar idle.
                showRadarView(true);
            }
        }
    }

    static final void setStatusText(CharSequence charSequence)
    {
        // Callers only store the text and queue message 13 with no delay; the TextView is not
        // changed here.
        statusMessage = charSequence;
        Message m = Message.obtain(uiHandler, 13);
        uiHandler.sendMessageDelayed(m, 0L);
    }

    private static void setScanFilter(String filterAddress)
    {
        // scan filters need API 21 or later
        if (filterAddress == null ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        // filter the scan for the address of the paired device
        try
        {
            // If the build fails, for example because ScanFilter.Builder rejects the address, the
            // error is logged and the previous filters stay in place.
            List filters = new ArrayList(1);
            ScanFilter.Builder builder = new ScanFilter.Builder();
            ScanFilter filter = builder.setDeviceAddress(filterAddress).build();
            filters.add(filter);
            scanFilters = filters;
        }
        catch (Exception e)
        {
            Log.e("Radar", "exception", e);
        }
    }

    /**
     * Shows the radar and beacon views and hides the list. Passing idle = true stops scanning and
     * marks the radar idle first. The status line stays visible only to explain a missing
     * permission or a disabled adapter.
     */
    static final void showRadarView(boolean idle)
    {
        if (idle)
        {
            stopScanning();
            radarView.idle = true;
        }

        showingList = false;

        int visibility;
        // An adapter that is null or turned off keeps the status text visible with the disabled
        // message.
        if (!bluetoothRequired)
        {
            setStatusText(MUI.permissionDenied);
            visibility = View.VISIBLE;
        }
        else
        {
            BluetoothAdapter adapter = bluetoothAdapter;
            if (adapter != null &&
                adapter.isEnabled())
            {
                visibility = View.GONE;
            }
            else
            {
                setStatusText(MUI.bluetoothDisabled);
                visibility = View.VISIBLE;
            }
        }

        statusText.setVisibility(visibility);
        deviceListView.setVisibility(View.GONE);
        radarView.setVisibility(View.VISIBLE);
        beaconView.setVisibility(View.VISIBLE);

        // On devices without touch and with a radar that cannot be toggled, focus goes to the
        // beacon view; otherwise it goes to the radar.
        if (Main.noTouch &&
            !radarView.toggleable)
        {
            beaconView.requestFocus(View.FOCUS_DOWN, null);
        }
        else
        {
            radarView.requestFocus(View.FOCUS_UP, null);
        }
    }

    /**
     * stopScanning removes any request already queued, so repeated calls leave exactly one message
     * 33, due 500 ms after the last call.
     */
    static final void scheduleScan()
    {
        stopScanning();
        Message m = Message.obtain(uiHandler, 33);
        uiHandler.sendMessageDelayed(m, 500L);
    }

    /**
     * Chooses one of three checks by API level: LocationManager on API 28 and later, the location
     * mode setting on 19 to 27, and the allowed providers string below that. When location is off,
     * a dialog lets the user open the settings.
     */
    private void checkLocationSettings(Activity activity)
    {
        boolean enabled = true;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                LocationManager manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
                enabled = manager.isLocationEnabled(); // API 28 or later
            }
            else
            {
                ContentResolver resolver = activity.getContentResolver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    if (Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF)
                        enabled = false;
                }
                else
                {
                    String providers = Settings.Secure.getString(resolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    if (providers == null || providers.length() <= 0)
                        enabled = false;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Radar", "exception", e);
            // A failed check counts as location off, so the dialog is still shown.
            enabled = false;
        }
        if (!enabled)
        {
            new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(MUI.locationOff)
                .setMessage(MUI.locationRequiredMessage)
                // if user presses yes, send them to the location settings menu
                .setPositiveButton(MUI.yes, new OpenLocationSettings(this))
                .setNegativeButton(MUI.no, null)
                .show();
        }
    }

    /**
     * Requires API 21 for ScanSettings; onCreateView checks the level before calling it.
     */
    static final void buildScanSettings()
    {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        // Bits 0 and 2 of the settings byte select the mode: 1 leaves the builder default, 0 gives
        // balanced, and 4 or 5 give low latency.
        int mode = DEV.settings[1] & 5;
        if (mode != 1)
            builder.setScanMode(mode != 0 ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED);
        // A report delay of 0 delivers each result as it arrives rather than in batches.
        scanSettings = builder.setReportDelay(0L).build();
    }

    /**
     * Hides the radar and beacon views, shows the list with a status line explaining the current
     * state, then queues a scan 500 ms later.
     */
    private static void showListView()
    {
        showingList = true;
        radarView.setVisibility(View.GONE);
        beaconView.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        String status;

        if (!bluetoothRequired)
        {
            status = MUI.permissionDenied;
        }
        else
        {
            BluetoothAdapter adapter = bluetoothAdapter;
            if (adapter != null &&
                adapter.isEnabled())
                status = MUI.stayNearBeacon;
            else
                status = MUI.bluetoothDisabled;
        }

        setStatusText(status);

        deviceListView.setVisibility(View.VISIBLE);
        scheduleScan();
        deviceListView.requestFocus(View.FOCUS_DOWN, null);
    }

    /**
     * Reads the adapter into bluetoothAdapter. If it is on, the status line is cleared, a scan is
     * queued in list mode and location settings are checked. If it is off, the disabled text is
     * shown and the system enable request is started; any exception, such as a missing
     * BluetoothManager, is logged.
     */
    final void initBluetooth(Activity activity)
    {
        try
        {
            BluetoothManager btManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = btManager.getAdapter();
            bluetoothAdapter = adapter;
            if (adapter != null &&
                adapter.isEnabled())
            {
                // A remembered device makes the radar toggleable, and it is redrawn when in radar
                // mode.
                if (beaconView.device != null)
                {
                    radarView.toggleable = true;
                    if (!showingList)
                        radarView.invalidate();
                }

                if (!showingList)
                    statusText.setVisibility(View.GONE);

                setStatusText("");

                if (showingList)
                    scheduleScan();

                checkLocationSettings(activity);
            }
            else
            {
                // indicate to the user that bluetooth is disabled
                setStatusText(MUI.bluetoothDisabled);

                statusText.setVisibility(View.VISIBLE);
                // Request code 3 is the one onActivityResult checks before handling the answer.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3);
            }
        }
        catch (Exception e)
        {
            Log.e("Radar", "exception", e);
        }
    }

    /**
     * Handles only request code 3. It fetches the adapter again, and on success with the adapter
     * on, it updates the views and checks location; any other outcome falls through to the
     * disabled message. Errors are logged and shown as a short toast.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 3)
        {
            Activity local = getActivity();

            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    BluetoothManager btManager = (BluetoothManager)local.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = bluetoothAdapter = btManager.getAdapter();
                    if (adapter != null &&
                        adapter.isEnabled())
                    {
                        if (beaconView.device != null)
                        {
                            radarView.toggleable = true;
                            if (!showingList)
                                radarView.invalidate();
                        }

                        // In list mode only the status text changes here; no scan is queued on
                        // this path.
                        if (showingList)
                            setStatusText(MUI.stayNearBeacon);
                        else
                            statusText.setVisibility(View.GONE);

                        checkLocationSettings(local);
                        return;
                    }
                }

                // Reached when the user declines or the adapter is still off.
                setStatusText(MUI.bluetoothDisabled);
                statusText.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                Log.e("Radar", "exception", e);
                Toast.makeText(local, MUI.bluetoothErrorTitle, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
            try
            {
                // Both items have empty titles and always show as action icons; ids 101 and 102
                // identify them when selected.
                MenuItem menuItem = menu.add(0, 101, 0, "");
                menuItem.setIcon(R.mipmap.cfg);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                menuItem = menu.add(0, 102, 0, "");
                menuItem.setIcon(R.mipmap.about);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                super.onCreateOptionsMenu(menu, menuInflater);
            }
            catch (Exception e)
            {
                Log.e("Radar", "exception", e);
            }
    }

    /**
     * Sets up the title and row height, builds the view tree when needed, clears old notifications
     * on touch devices, checks Bluetooth, and restores list or radar mode from the static flags.
     * The same rootLayout is returned when no rebuild is needed.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Cfg.trackingEnabled = false;
        setHasOptionsMenu(true);
        Activity local = getActivity();

        local.setTitle("Radar");
        ActionBar ab = local.getActionBar();
        if (ab != null)
            ab.setIcon(android.R.color.transparent);

        // Row height follows the font scale, for example 38 pixels at 1.0 and 57 at 1.5.
        fullWidthParams.height = (int)(38.0f * Main.fontScale);

        // build the layout only for a new activity or when the old layout is still attached
        if (DEV.owner != local ||
            rootLayout.getParent() != null)
        {
            // The views are rebuilt for a different activity or when the old layout still has a
            // parent. Because of the || order, rootLayout is only read when DEV.owner already
            // equals this activity.
            mainIntent = new Intent(local, Main.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            scanServiceIntent = new Intent(local, Scan.class);

            rootLayout = new LinearLayout(local);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setBackgroundColor(0xff000000);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);

            statusText = new TextView(local);
            statusText.setTextColor(0xffffffff);
            statusText.setGravity(Gravity.CENTER_HORIZONTAL);

            // DEV.init runs before DEV.selected is read for the new Beacon view.
            DEV.init(local);

            // The new Beacon and Radar views receive the previous instances, if any, when they are
            // built.
            beaconView = new Beacon(local, beaconView, DEV.selected, macBuffer);
            // beaconView.name becomes the scan filter; a null name leaves the filters as they
            // were.
            setScanFilter(beaconView.name);
            radarView = new Radar(local, radarView);
            deviceListView = new ListView(local);
            deviceListView.setItemsCanFocus(true);
            deviceListView.setBackgroundColor(0xff000000);
            deviceListView.setCacheColorHint(0xff000000);
            deviceListView.setAdapter(listAdapter);

            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Status text and beacon take their natural height; the radar and list split the rest
            // by weight 1 each, but only one of them is visible at a time.
            rootLayout.addView(statusText, -1, params1);
            rootLayout.addView(beaconView, -1, params1);
            rootLayout.addView(radarView, -1, params2);
            rootLayout.addView(deviceListView, -1, params2);

            // Scan settings use API 21 classes, so they are only built there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                buildScanSettings();
        }
        // On touch devices, any notification from this app is cleared when the screen is shown
        // again.
        if (!Main.noTouch)
        {
            NotificationManager manager = (NotificationManager)local.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.cancelAll();
        }
        if (bluetoothRequired)
            initBluetooth(local);

        // Restores the mode saved in the static flags; radar mode keeps its idle state.
        if (showingList)
            showListView();
        else
            showRadarView(radarView.idle);
        return rootLayout;
    }

    /**
     * In list mode, or with settings bit 0x20 clear, scanning stops and the radar is marked idle.
     * Otherwise, on touch devices with an active, toggleable radar, the Scan service is started so
     * scanning continues in the background.
     */
    @Override
    public final void onPause()
    {
        super.onPause();

        if (showingList ||
            (DEV.settings[1] & 0x20) == 0)
        {
            active = false;
            stopScanning();
            radarView.idle = true;
        }
        else
        {
            // keep scanning in a background service for the paired device
            if (!Main.noTouch &&
                radarView.toggleable &&
                !radarView.idle)
            {
                try
                {
                    Activity local = getActivity();

                    // API 26 and later require startForegroundService for this start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        local.startForegroundService(scanServiceIntent);
                    else
                        local.startService(scanServiceIntent);
                }
                catch (Exception e)
                {
                }
            }
        }
        // Set on every path, so the next results in handleScanRecord can raise the in-range
        // notification.
        paused = true;
    }

    /**
     * Clears paused, reloads the localized strings and marks the fragment active. On touch devices
     * it stops the Scan service, then queues a new scan in list mode or for an active radar when
     * settings bit 0x20 is clear.
     */
    @Override
    public final void onResume()
    {
        super.onResume();
        paused = false;
        MUI.loadLocalizedStrings();

        active = true;

        if (!Main.noTouch)
        {
            try
            {
                // stop the background scan service if it is running
                Activity local = getActivity();
                // Any error while stopping the service is ignored, including when none is running.
                local.stopService(scanServiceIntent);
            }
            catch (Exception e)
            {
            }
        }

        // With bit 0x20 set in radar mode, no scan is queued here even though the service has just
        // been stopped.
        if (showingList ||
            ((DEV.settings[1] & 0x20) == 0 &&
            radarView.toggleable &&
            !radarView.idle))
        {
            scheduleScan();
        }
    }
}
