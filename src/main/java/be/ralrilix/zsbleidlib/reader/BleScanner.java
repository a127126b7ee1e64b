/*
 * Scans for BLE devices and passes each advertisement to a SimpleScanCallback. One ScanCallback
 * and one time-limit Runnable are kept for the object's life, so stopBleScan can cancel exactly
 * what startBleScan began. mScanning and mLeScanner are shared by the starting thread, the scan
 * callbacks and the main-looper timer, so every read and write of them is under the object's lock.
 */
package be.ralrilix.zsbleidlib.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans for Bluetooth LE devices on the default adapter and hands each result to a
 * SimpleScanCallback. A scan runs until stopBleScan, or until the time given to startBleScan(long)
 * is up.
 */
public class BleScanner {

    private final SimpleScanCallback mCallback;
    /**
     * Bound to the main looper, so a time limit ends the scan on the main thread, whichever thread
     * started it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mLeScanner;
    private boolean mScanning;

    /**
     * Held as one instance so that removeCallbacks in stopBleScan can cancel the pending time
     * limit.
     */
    private final Runnable mTimeUp = new Runnable() {
        @Override
        public void run() {
            stopBleScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record reaches the callback as null bytes, not as an empty
            // array.
            mCallback.onBleScan(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clears the flag so a later stopBleScan does not call stopScan on a scan the system
            // already refused.
            synchronized (BleScanner.this) {
                mScanning = false;
            }
            mCallback.onBleScanFailed(BleScanState.ScanFailed);
        }
    };

    public BleScanner(Context context, SimpleScanCallback callback) {
        mCallback = callback;
    }

    /**
     * Scans until stopBleScan is called.
     */
    public void startBleScan() {
        startBleScan(0);
    }

    /**
     * Scans for at most maximumTime milliseconds; zero or less means no limit.
     */
    public void startBleScan(long maximumTime) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter or a null scanner both count as Bluetooth off: the failure is reported
        // through the callback, nothing is thrown, and no state changes.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            mCallback.onBleScanFailed(BleScanState.BluetoothOff);
            return;
        }
        synchronized (this) {
            mLeScanner = scanner;
            mScanning = true;
            scanner.startScan(mScanCallback);
            // With maximumTime 10000, mTimeUp runs stopBleScan after 10 s of main-looper time.
            if (maximumTime > 0) {
                mHandler.postDelayed(mTimeUp, maximumTime);
            }
        }
    }

    public synchronized void stopBleScan() {
        // Removed first, so a pending time limit cannot fire later and end a scan started
        // afterwards.
        mHandler.removeCallbacks(mTimeUp);
        // The guard makes repeated calls harmless: stopScan runs once per started scan.
        if (mScanning) {
            mScanning = false;
            mLeScanner.stopScan(mScanCallback);
        }
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }
}
