/*
 * Holds fixed app-wide values: the log tag, the expected reader name, model and manufacturer
 * strings, and two boolean switches.
 */
package be.ralrilix.zsbleidlib.domain;

public final class AppData {
    public static final String TAG = "ZsBleIdLib";

    public static final String READERNAME          = "Sipiro M BLE";
    public static final String READERMODEL         = "Sipiro M BLE";
    public static final String MANUFACTURERNAME    = "Ralrilix NV/SA";
    public static final boolean checkOEMVersion    = true;
    public static final boolean loggingEnabled     = false;


}
