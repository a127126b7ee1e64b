/*
 * Shows a dialog that waits for a Bluetooth LE eID reader to connect and for a card to be
 * inserted, then reports the outcome through ProgressBarCallback. setEidLib must be called before
 * the dialog is shown, because onCreate registers both library listeners and starts scanning.
 * Library events post title and message updates through uiHandler. Inserting a card reports 1 and
 * dismisses the dialog; cancelling stops scanning and reports 0. Both paths end in dismiss, which
 * unregisters the listeners.
 */
package cordova.plugin.btidreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import be.ralrilix.zsbleidlib.ZsBleIdLib;

public class ScRdrDialog extends Dialog {

    public interface ProgressBarCallback {
        /**
         * terminatedAction is 1 when a card was inserted and 0 when the wait was cancelled.
         */
        void onWaitForReaderTerminated(int terminatedAction);
    }

    private static final String TAG = "ZsBleIdLib_DEMO";
    private ProgressBarCallback mProgressBarCallback;
    private ZsBleIdLib mHandleLib;
    /**
     * Bound to the looper of the thread that builds the dialog, so posted updates run on that
     * thread.
     */
    private Handler uiHandler;
    private Activity activity;
    private TextView tvMessage;
    private Thread thisThread;

    public ScRdrDialog(Activity act) {
        super(act);
        activity = act;
        thisThread = Looper.myLooper().getThread();
        uiHandler = new Handler(Looper.myLooper());
    }

    public ScRdrDialog(Activity act, int style) {
        super(act, style);
        activity = act;
        uiHandler = new Handler(Looper.myLooper());
    }

    protected ScRdrDialog(Activity act, boolean cancelable, OnCancelListener cancelListener) {
        super(act, cancelable, cancelListener);
        activity = act;
        uiHandler = new Handler(Looper.myLooper());
    }

    /**
     * Must be set before show, because onCreate, cancel and dismiss all use the library without a
     * null check.
     */
    public void setEidLib(ZsBleIdLib lib) {
        mHandleLib = lib;
    }

    private ZsBleIdLib.OnCardReaderEventListener mReaderEventListener = new ZsBleIdLib.OnCardReaderEventListener() {
        @Override
        public void onReaderConnected(String readerName) {
            try {
                // Scanning stops as soon as a reader connects; any exception here is only logged.
                mHandleLib.stopScanning();
                Log.d(TAG, "onReaderConnected: " + readerName);
                UpdateLayoutContent("Please insert eID card...", "Connected: " + readerName);
            } catch (Exception ex) {
                Log.d(TAG, "Error: " + ex.getLocalizedMessage());
            }
        }

        @Override
        public void onReaderDisconnected(String readerName) {
            Log.d(TAG, "onReaderDisconnected: " + readerName);
            UpdateLayoutContent("Reader " + readerName + " disconected...", "Wait for eID reader...");
        }
    };

    private ZsBleIdLib.OnCardEventListener mCardEventListener = new ZsBleIdLib.OnCardEventListener() {
        @Override
        public void onCardInserted() {
            Log.d(TAG, "onCardInserted");
            // Reports success before dismissing; dismiss unregisters the listeners, so no later
            // card events reach this dialog.
            if (mProgressBarCallback != null)
                mProgressBarCallback.onWaitForReaderTerminated(1);
            dismiss();
        }

        @Override
        public void onCardRemoved() {
            Log.d(TAG, "onCardRemoved");
        }
    };

    /**
     * Runs later on uiHandler's thread; tvMessage must be set by onCreate before any post
     * runs.
     */
    protected void UpdateLayoutContent(final String title, final String msg) {
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                    tvMessage.setText(msg);
                }
            });
        } catch (Exception ex) {
            Log.d(TAG, "Error: " + ex.getLocalizedMessage());
        }
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);
        Log.d(TAG, "onCreate");
        // Listeners are registered before startScanning at the end of onCreate, so events caused
        // by the scan find them in place.
        mHandleLib.registerReaderEventListener(mReaderEventListener);
        mHandleLib.registerCardEventListener(mCardEventListener);


        String packageName = activity.getPackageName();
        Resources activityRes = activity.getResources();
        // The layout and view ids are resolved by name from the host app's resources, so the app
        // must provide custdialog_layout, textViewCL and buttonOK.
        setContentView(activityRes.getIdentifier("custdialog_layout", "layout", packageName));

        setTitle("Please connect BlueTooth Reader (BLE)...");


        // This assignment is what the posts from UpdateLayoutContent rely on.
        tvMessage = findViewById(activityRes.getIdentifier("textViewCL", "id", packageName));
        tvMessage.setText("Wait for eID reader...");
        Button cancelButton = findViewById(activityRes.getIdentifier("buttonOK", "id", packageName));
        cancelButton.setText("Cancel");

        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                })
        ;


        mHandleLib.startScanning();
    }

    /**
     * The Cancel button, the back button or a tap outside: stops scanning and ends the wait.
     */
    @Override
    public void cancel() {
        mHandleLib.stopScanning();
        // Reports 0 before super.cancel, which in Android's Dialog also calls dismiss, so the
        // listeners are unregistered on this path too.
        if (mProgressBarCallback != null)
            mProgressBarCallback.onWaitForReaderTerminated(0);
        super.cancel();
    }

    @Override
    public void dismiss() {
        Log.d(TAG, "ScRdrDialog dismiss");
        // Every exit path reaches this point, whether a card was inserted or the dialog was
        // cancelled.
        mHandleLib.unregisterReaderEventListener(mReaderEventListener);
        mHandleLib.unregisterCardEventListener(mCardEventListener);
        super.dismiss();
    }

    public void registerProgressBarCallback(ProgressBarCallback progressBarCallback) {
        // Only one callback is held, so a later registration replaces the earlier one; null is
        // allowed because each use checks for it.
        mProgressBarCallback = progressBarCallback;
    }

}
