/*
 * Tests BtIdReaderCordova through the host part in ReadEIdInfoExample. execute starts the plug-in
 * in a fresh Activity, and SENT collects every PluginResult sent. Dialogs are taken from
 * ShadowDialog.getLatestDialog, and their views are looked up by id name. The tests cover a full
 * read, cancelling by button and by back key, a failed read, and an unknown action.
 */
package cordova.plugin.btidreader;

import static cordova.plugin.btidreader.ReadEIdInfoExample.SENT;
import static cordova.plugin.btidreader.ReadEIdInfoExample.announce;
import static cordova.plugin.btidreader.ReadEIdInfoExample.execute;
import static cordova.plugin.btidreader.ReadEIdInfoExample.runMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import be.ralrilix.zsbleidlib.ReaderFolder;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BtIdReaderCordovaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves the id from its name with Resources.getIdentifier, so the test needs no compiled id
     * constant.
     */
    private static TextView view(Dialog dialog, String name) {
        return (TextView) dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    @Test
    public void readEIdInfoSendsTheCardAsJson() throws Exception {
        ReaderFolder.create(tmp.getRoot());
        assertTrue(execute("readEIdInfo"));
        // Taken right after execute returns, so the scanning dialog is already showing by then.
        Dialog scanning = ShadowDialog.getLatestDialog();
        assertEquals("Please connect BlueTooth Reader (BLE)...", shadowOf(scanning).getTitle());
        assertEquals("Wait for eID reader...", view(scanning, "textViewCL").getText());
        assertEquals("Cancel", view(scanning, "buttonOK").getText());

        announce("FT_1234", "00:11:22:33:44:55");
        assertTrue(runMainLooper(10000, () -> !SENT.isEmpty()));
        // The callback is answered exactly once.
        assertEquals(1, SENT.size());
        assertEquals(PluginResult.Status.OK.ordinal(), SENT.get(0).getStatus());
        JSONObject json = new JSONObject(SENT.get(0).getStrMessage());
        assertEquals("Anna", json.getString("FirstName"));
        assertEquals("Peeters", json.getString("LastName"));
        assertEquals("Grote Markt 1", json.getString("StreetAndNumber"));
        assertEquals("1000", json.getString("Zip"));
        // Standard Base64 without line breaks. PHOTO spans more than one Base64 line, so any line
        // breaks in the plug-in's output would fail this check.
        assertEquals(Base64.getEncoder().encodeToString(ReaderFolder.PHOTO), json.getString("Photo"));
        assertFalse(scanning.isShowing());
        // Once a result is sent, both the scanning dialog and the later progress dialog are
        // closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals("Reading eID data", shadowOf(progress).getTitle());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancelStopsScanningAndClosesTheReader() throws Exception {
        File card = ReaderFolder.create(tmp.getRoot());
        // With the card out, the reader connects but the dialog waits for a card.
        assertTrue(card.renameTo(new File(tmp.getRoot(), "out")));
        execute("readEIdInfo");
        Dialog scanning = ShadowDialog.getLatestDialog();
        announce("FT_1234", "00:11:22:33:44:55");
        assertTrue(runMainLooper(5000, () -> "Connected: FT_1234".equals(view(scanning, "textViewCL").getText().toString())));
        assertEquals("Please insert eID card...", shadowOf(scanning).getTitle());

        view(scanning, "buttonOK").performClick();
        // Runs the looper for 300 ms so that work posted by the click happens before the checks.
        runMainLooper(300, () -> false);
        assertFalse(scanning.isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The expected text is spelled as the plug-in writes it.
        assertEquals("Reader FT_1234 disconected...", shadowOf(scanning).getTitle());
        assertEquals(1, SENT.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), SENT.get(0).getStatus());
        assertEquals("Cancel", SENT.get(0).getStrMessage());
    }

    @Test
    public void theBackButtonCancelsToo() throws Exception {
        ReaderFolder.create(tmp.getRoot());
        execute("readEIdInfo");
        Dialog scanning = ShadowDialog.getLatestDialog();
        // Cancelling before any reader appears needs no looper run: the scan is stopped and
        // "Cancel" is sent by the time onBackPressed returns.
        scanning.onBackPressed();
        assertFalse(scanning.isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(1, SENT.size());
        assertEquals("Cancel", SENT.get(0).getStrMessage());
    }

    @Test
    public void aFailedReadGoesToTheErrorCallback() throws Exception {
        File card = ReaderFolder.create(tmp.getRoot());
        // The address read then fails, and the error callback gets "NOK".
        assertTrue(new File(card, "4033").delete());
        execute("readEIdInfo");
        announce("FT_1234", "00:11:22:33:44:55");
        assertTrue(runMainLooper(10000, () -> !SENT.isEmpty()));
        assertEquals(PluginResult.Status.ERROR.ordinal(), SENT.get(0).getStatus());
        assertEquals("NOK", SENT.get(0).getStrMessage());
    }

    @Test
    public void anyOtherActionAnswersFalse() throws Exception {
        // An unknown action returns false and sends nothing to the callback.
        assertFalse(execute("coolMethod"));
        assertTrue(SENT.isEmpty());
    }
}
