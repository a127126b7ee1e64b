package cordova.plugin.btidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Example: an app calls readEIdInfo. It does the host's part and no more, under Robolectric:
 * Cordova's (an Activity, the plug-in initialised with the real CordovaInterfaceImpl, execute with
 * a CallbackContext that prints what the plug-in sends) and the phone's (Bluetooth on, the radio
 * announcing one BLE device to the scan the plug-in started). The reader and its card are the
 * stand-in's folder, named by ftreader.dir. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadEIdInfoExample {

    /** What the plug-in sent to the callback of the latest execute, in order. */
    static final List<PluginResult> SENT = new ArrayList<>();

    @Test
    public void readEIdInfo() throws JSONException {
        execute("readEIdInfo");
        announce(System.getProperty("example.name", "FT_EXAMPLE"),
                System.getProperty("example.address", "00:11:22:33:44:55"));
        runMainLooper(30000, () -> !SENT.isEmpty());
        if (SENT.isEmpty()) {
            System.out.println("No answer came from readEIdInfo within 30 s");
        }
    }

    /** Cordova's part: starts an Activity and the plug-in in it, and calls execute. */
    static boolean execute(String action) throws JSONException {
        SENT.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BtIdReaderCordova plugin = new BtIdReaderCordova();
        plugin.privateInitialize("BtIdReader", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        BluetoothAdapter.getDefaultAdapter().enable();
        return plugin.execute(action, new JSONArray(), new CallbackContext("BtIdReader0", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("Plug-in sent (status " + result.getStatus() + "): " + result.getStrMessage());
                SENT.add(result);
            }
        });
    }

    /** The radio's part: one BLE device advertises to every scan that is running. */
    public static void announce(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, null, -60, 0);
        for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Runs the main looper until done holds or millis have passed; tells whether done holds. */
    public static boolean runMainLooper(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return done.getAsBoolean();
    }
}
