/*
 * Cordova entry point that answers the readEIdInfo action by passing the callback to a new
 * BtIdReaderLib built on the current activity. That object later reports the result to JavaScript
 * asynchronously.
 */
package cordova.plugin.btidreader;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public final class BtIdReaderCordova extends CordovaPlugin {

    private BtIdReaderLib btIdReader;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Initialize activity
        Activity activity = this.cordova.getActivity();
        btIdReader = new BtIdReaderLib(activity);
        if (action.equals("readEIdInfo")) {
            this.readCard(callbackContext);
            // Returning true tells Cordova the action was recognised; success or error arrives
            // later through callbackContext.
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    public void readCard(CallbackContext callbackContext){
        try {
            btIdReader.readCardAsync(callbackContext);
        } catch (Exception e) {
            // Only exceptions thrown while readCardAsync runs land here.
            callbackContext.error(e.getMessage());
        }
    }

}
