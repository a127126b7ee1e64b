package be.ralrilix.zsbleidlib.reader;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what a BleScanner finds, on the main thread.
 */
public interface SimpleScanCallback {
    /**
     * Called for every advertisement seen; the same device may come more than once.
     */
    void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onBleScanFailed(BleScanState bleState);
}
