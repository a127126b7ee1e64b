/*
 * Runs one eID card read for the plugin and answers the stored CallbackContext. readCardAsync
 * initialises the SDK and, when no reader is valid yet, shows a ScRdrDialog whose outcome returns
 * through onWaitForReaderTerminated. Code 1 starts a ReadEidAsyncTask, whose result comes back
 * through didReadEidAsyncTaskFinished. That method closes the reader and then sends either a JSON
 * string of the card fields or the error text. mHandle and callbackContext are set by
 * readCardAsync and read by the later callbacks, so readCardAsync must run first.
 */
package cordova.plugin.btidreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import be.ralrilix.zsbleidlib.ZsBleIdLib;

import org.apache.cordova.CallbackContext;

public class BtIdReaderLib implements ScRdrDialog.ProgressBarCallback, ReadEidAsyncTask.ReadEidAsyncTaskDelegates {

    private static final String TAG = "ZsBleIdLib_DEMO";
    /**
     * SDK handle, replaced on each readCardAsync; the callbacks use it to close the reader and to
     * start the read.
     */
    private ZsBleIdLib mHandle;

    public Activity activity;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Callback of the current read; each outcome handled in this class answers it with success or
     * error.
     */
    CallbackContext callbackContext;

    private Handler currentThreadHandler;

    private ProgressDialog progressDialog;

    public BtIdReaderLib(Activity activity) {
        this.activity = activity;
    }

    public String getDeviceName() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.getName();
    }

    /**
     * Stores the callback before any dialog opens, because the dialog and task callbacks answer
     * through the field rather than a parameter.
     */
    public void readCardAsync(CallbackContext callback){
        mHandle = new ZsBleIdLib(activity);
        callbackContext = callback;
        //initialise SDK
        mHandle.initSDK();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one.
        currentThreadHandler = new Handler();
        //Check if the reader has been connected after call of the initSDK
        if (!mHandle.isValidReader()) {
            //Construct the Scanning dialog
            ScRdrDialog infoDialog = new ScRdrDialog(activity);
            //Set the Link to the ZsBleIdLib
            infoDialog.setEidLib(mHandle);
            //Register the Callbacks implemented in this class
            infoDialog.registerProgressBarCallback(this);
            //Disable the ability to cancel the dialog by clicking outside of it
            infoDialog.setCanceledOnTouchOutside(false);
            //show the Scanning dialog
            infoDialog.show();
        } else {
            //Reader was already connected: report the card status as an error
            callbackContext.error("onRead: " + mHandle.getCardStatus());
        }
    }

    @Override
    public void onWaitForReaderTerminated(int nCode) {
        // Code 0 (cancel) closes the reader and answers the callback with an error. Code 1 (card
        // present) starts the read. Any other code answers with an error too.
        switch (nCode) {
            case 0:
                Log.d(TAG, "onWaitForReaderTerminated: Cancel...");
                //stop the reader
                Log.d(TAG, "Closing reader: " + mHandle.closeReader());
                callbackContext.error("Cancel");
                break;
            case 1:
                Log.d(TAG, "onWaitForReaderTerminated: Card present...");
                // A new dialog is made for each read; ReadEidAsyncTask shows it in its constructor
                // and dismisses it in onPostExecute.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("Reading eID data");
                progressDialog.setMessage("Please wait...");
                // The task's constructor binds its handler to this thread's Looper, so the task
                // must be built on the thread that owns the dialog.
                ReadEidAsyncTask readEidTask = new ReadEidAsyncTask(progressDialog, mHandle);
                // Without this registration, onPostExecute skips the delegate and the callback is
                // never answered.
                readEidTask.registerDelegates(this);
                readEidTask.execute();
                break;
            default:
                callbackContext.error("onWaitForReaderTerminated: " + nCode);
        }
    }

    @Override
    public void didReadEidAsyncTaskFinished(EidData eidData) {
        EidUserInfo userInfo = new EidUserInfo();
        // The task sets "OK" only when power-on, identity, address and picture all succeeded;
        // otherwise the error is "NOK" or an exception's text.
        if (eidData.getError().equals("OK")) {
            // Base64.DEFAULT breaks the output into lines, which clearEncodedString removes before
            // the JSON is built.
            userInfo.Photo = Base64.encodeToString(eidData.getPicData(), Base64.DEFAULT);
            userInfo.CardNumber = eidData.getIdentity().cardNumber;
            userInfo.ChipNumber = eidData.getIdentity().chipNumber;
            userInfo.CardValidityDateBegin = eidData.getIdentity().cardValidityDateBegin;
            userInfo.CardValidityDateEnd = eidData.getIdentity().cardValidityDateEnd;
            userInfo.CardDeliveryMunicipality = eidData.getIdentity().cardDeliveryMunicipality;
            userInfo.NationalNumber = eidData.getIdentity().nationalNumber;
            userInfo.FirstName = eidData.getIdentity().firstName;
            // The identity's name field is sent as LastName.
            userInfo.LastName = eidData.getIdentity().name;
            userInfo.OtherName = eidData.getIdentity().otherName;
            userInfo.Nationality = eidData.getIdentity().nationality;
            userInfo.Sex = eidData.getIdentity().sex;
            userInfo.BirthDate = eidData.getIdentity().birthDate;
            userInfo.BirthLocation = eidData.getIdentity().birthLocation;
            userInfo.StreetAndNumber = eidData.getAddress().streetAndNumber;
            userInfo.Zip = eidData.getAddress().zip;
            userInfo.Municipality = eidData.getAddress().municipality;
        }
        else {
            userInfo.ErrorMessage = eidData.getError();
        }

        //stop the reader
        Log.d(TAG, "Closing reader: " + mHandle.closeReader());
        // A failed read goes to error with its message; ErrorMessage is not in the JSON.
        if (userInfo.ErrorMessage != null) {
            callbackContext.error(userInfo.ErrorMessage);
        } else {
            // Reached only on success, so identity and address fields were all filled above.
            callbackContext.success(convertUserInfoToJSON(userInfo));
        }
    }

    /**
     * Builds the JSON by plain string concatenation, with every value quoted as a string. Fields
     * that are never assigned, such as NobleCondition or DocumentType, are null and appear as the
     * text null inside quotes.
     */
    private String convertUserInfoToJSON(EidUserInfo userInfo) {
        String json =
                "{"
                        + "\"FirstName\":\"" + userInfo.FirstName + "\", "
                        + "\"LastName\":\"" + userInfo.LastName + "\", "
                        + "\"Municipality\":\"" + userInfo.Municipality + "\", "
                        + "\"StreetAndNumber\":\"" + userInfo.StreetAndNumber + "\", "
                        + "\"BirthLocation\":\"" + userInfo.BirthLocation + "\", "
                        + "\"BirthDate\":\"" + userInfo.BirthDate + "\", "
                        + "\"Sex\":\"" + userInfo.Sex + "\", "
                        + "\"Nationality\":\"" + userInfo.Nationality + "\", "
                        + "\"NationalNumber\":\"" + userInfo.NationalNumber + "\", "
                        + "\"NobleCondition\":\"" + userInfo.NobleCondition + "\", "
                        + "\"OtherName\":\"" + userInfo.OtherName + "\", "
                        + "\"CardNumber\":\"" + userInfo.CardNumber + "\", "
                        + "\"ChipNumber\":\"" + userInfo.ChipNumber + "\", "
                        + "\"Photo\":\"" + clearEncodedString(userInfo.Photo) + "\", "
                        + "\"CardDeliveryMunicipality\":\"" + userInfo.CardDeliveryMunicipality + "\", "
                        + "\"CardValidityDateBegin\":\"" + userInfo.CardValidityDateBegin + "\", "
                        + "\"CardValidityDateEnd\":\"" + userInfo.CardValidityDateEnd + "\", "
                        + "\"DocumentType\":\"" + userInfo.DocumentType + "\", "
                        + "\"Duplicata\":\"" + userInfo.Duplicata + "\", "
                        + "\"MemberOfFamily\":\"" + userInfo.MemberOfFamily + "\", "
                        + "\"SpecialOrganisation\":\"" + userInfo.SpecialOrganisation + "\", "
                        + "\"SpecialStatus\":\"" + userInfo.SpecialStatus + "\", "
                        + "\"Zip\":\"" + userInfo.Zip + "\""
                        + " }";

        return json;
    }

    /**
     * Turns a null Photo into an empty string and strips newline characters, so "AB\nCD" becomes
     * "ABCD".
     */
    private String clearEncodedString(String value) {
        if(value == null) {
            return "";
        }

        if(value.contains("\n")) {
            // The pattern "\\n" is the regex for a newline, so every line break inserted by the
            // Base64 encoding is removed.
            value = value.replaceAll("\\n", "");
        }

        return value;
    }

    /**
     * Maps the same identity and address fields as didReadEidAsyncTaskFinished, leaves Photo
     * unset, and returns the object instead of answering the callback.
     */
    public EidUserInfo getUserInfo(EidData eidData){
        EidUserInfo userInfo = new EidUserInfo();
        if (eidData.getError().equals("OK")) {
            userInfo.CardNumber = eidData.getIdentity().cardNumber;
            userInfo.ChipNumber = eidData.getIdentity().chipNumber;
            userInfo.CardValidityDateBegin = eidData.getIdentity().cardValidityDateBegin;
            userInfo.CardValidityDateEnd = eidData.getIdentity().cardValidityDateEnd;
            userInfo.CardDeliveryMunicipality = eidData.getIdentity().cardDeliveryMunicipality;
            userInfo.NationalNumber = eidData.getIdentity().nationalNumber;
            userInfo.FirstName = eidData.getIdentity().firstName;
            userInfo.LastName = eidData.getIdentity().name;
            userInfo.OtherName = eidData.getIdentity().otherName;
            userInfo.Nationality = eidData.getIdentity().nationality;
            userInfo.Sex = eidData.getIdentity().sex;
            userInfo.BirthDate = eidData.getIdentity().birthDate;
            userInfo.BirthLocation = eidData.getIdentity().birthLocation;
            userInfo.StreetAndNumber = eidData.getAddress().streetAndNumber;
            userInfo.Zip = eidData.getAddress().zip;
            userInfo.Municipality = eidData.getAddress().municipality;
        }
        else {
            // A failed read leaves every data field null and carries only the error text.
            userInfo.ErrorMessage = eidData.getError();
        }
        return userInfo;
    }

}
