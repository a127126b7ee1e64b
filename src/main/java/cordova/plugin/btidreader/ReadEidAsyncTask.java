package cordova.plugin.btidreader;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import be.ralrilix.zsbleidlib.ZsBleIdLib;
import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.Identity;
import be.ralrilix.zsbleidlib.domain.ReturnCode;

/**
 * Reads identity, address and picture off the main thread and hands one EidData to the registered
 * delegate.
 */
public class ReadEidAsyncTask extends AsyncTask<Void, Void, EidData> {

    private static final String TAG = "ZsBleIdLib_DEMO";
    private ProgressDialog progressDialog;

    private ZsBleIdLib mLib;

    private Handler mainThreadHandler;
    private Boolean progressStop;

    private ReadEidAsyncTaskDelegates readEidAsyncTaskDelegates = null;

    public interface ReadEidAsyncTaskDelegates{
        /**
         * Callback for when the ReadEidTask is finished
         */
        void didReadEidAsyncTaskFinished(EidData eidData);
    }

    /**
     * Constructor
     * @param pDialog: A pointer to the progressbar dialog
     * @param lib: A pointer to the SDK
     */
    public ReadEidAsyncTask(ProgressDialog pDialog, ZsBleIdLib lib) {
        this.progressDialog = pDialog;
        this.mLib = lib;
        //Handler on the creating thread's looper, used to close the progress bar
        this.mainThreadHandler = new Handler(Looper.myLooper());
        progressStop = false;
        // The dialog is shown from the constructor, before execute is called.
        showProgressDialog();
    }

    /**
     * Register the delegate for calling back
     * @param readEidAsyncTaskDelegates
     */
    public void registerDelegates(ReadEidAsyncTaskDelegates readEidAsyncTaskDelegates) {
        this.readEidAsyncTaskDelegates = readEidAsyncTaskDelegates;
    }

    /**
     * Show for the progressbar
     */
    private void showProgressDialog() {
        Log.d(TAG, "Show Progress Bar....");
        // Once closeProgressDialog has run, later progress updates do not reopen the dialog.
        if (!progressStop) {
            if (!progressDialog.isShowing()) {
                //Show Progress Bar
                progressDialog.show();
            }
        }
    }

    /**
     * Close of the progressbar
     */
    private void closeProgressDialog() {
        progressStop = true;
        // The flag is set at once, so it blocks reshowing even before the posted dismiss runs on
        // the creating thread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            if (progressDialog.isShowing()) {
                //Close Progress Bar
                progressDialog.dismiss();
            }
            }
        });
    }

    /**
     * Powers on the card and reads identity, address and picture in the background thread
     */
    @Override
    protected EidData doInBackground(Void... pParams) {
        EidData eidData = EidData.create();
        try {
            //first power on the card
            Log.d(TAG, "PowerOn");
            // Any return code other than OK stops here with "NOK", and nothing else is read.
            if (this.mLib.powerOnCard() != ReturnCode.OK) {
                Log.d(TAG, "PowerOn NOK");
                eidData.setError("NOK");
            } else {
                //read all required data from the eID card
                //read identity
                Log.d(TAG, "PowerOn OK");
                Log.d(TAG, "reading id");
                // All three reads run even if an earlier one failed; getLastError is only logged.
                Identity identity = this.mLib.getIdentity();
                Log.d(TAG, "getIdentity - getLastError: " +this.mLib.getLastError());
                //read address
                Log.d(TAG, "reading address");
                Address address = this.mLib.getAddress();
                Log.d(TAG, "getAddress - getLastError: " +this.mLib.getLastError());
                //read picture
                Log.d(TAG, "reading pic");
                byte[] picData = this.mLib.getPicture();
                Log.d(TAG, "getPicture - getLastError: " +this.mLib.getLastError());
                // All three parts must be present. A partial read is reported as "NOK" and no data
                // is kept.
                if ((identity == null) || (address == null) || (picData == null)) {
                    eidData.setError("NOK");
                    Log.d(TAG, "Identity, Address or PIC NOK");
                } else {
                    eidData.setIdentity(identity);
                    eidData.setAddress(address);
                    eidData.setPicData(picData);
                    eidData.setError("OK");
                }
            }
        } catch (Exception pEx) {
            // The exception text becomes the error; callers treat anything but "OK" as a failure.
            eidData.setError(pEx.toString());
        }
        return eidData;
    }

    /**
     * Function called on progress updates
     * It is always executed in the main thread of the application
     */
    @Override
    protected void onProgressUpdate(Void... pObj) {
        this.showProgressDialog();
    }

    /**
     * Function called at the end of the thread execution
     * It is always executed in the main thread of the application
     *
     * @param eidData: The EidData read in the background method
     */
    @Override
    protected void onPostExecute(EidData eidData) {
        closeProgressDialog();

        // Without a registered delegate, the result is dropped after the dialog closes.
        if(readEidAsyncTaskDelegates != null)
            readEidAsyncTaskDelegates.didReadEidAsyncTaskFinished(eidData);
    }
}
