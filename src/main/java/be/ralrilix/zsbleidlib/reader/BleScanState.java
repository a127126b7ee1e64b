package be.ralrilix.zsbleidlib.reader;

/**
 * Why a scan could not run: no Bluetooth LE scanner (Bluetooth is off), or the system refused it.
 */
public enum BleScanState {
    BluetoothOff,
    ScanFailed;
}
