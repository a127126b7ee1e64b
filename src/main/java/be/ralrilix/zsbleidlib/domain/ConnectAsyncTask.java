/*
 * Opens a connection to a Bluetooth card reader away from the UI thread. The caller builds the
 * task with a Context and a Handler, registers a delegate, then executes it with one device.
 * doInBackground creates an FtReader from the device address and points its card status monitoring
 * at the Handler. onPostExecute then passes the reader, or null if any exception was thrown, to
 * the delegate on the main thread.
 */
package be.ralrilix.zsbleidlib.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import be.ralrilix.zsbleidlib.feitian.FtReader;

public class ConnectAsyncTask extends AsyncTask<BluetoothDevice, Void, FtReader> {

    // ***************************************************************
    //                  Properties
    // ***************************************************************

    private ConnectAsyncTaskDelegates mConnectAsyncTaskDelegates = null;

    /**
     * Context and Handler are stored at construction and only used later on the background thread.
     */
    private Context mContext;
    private Handler mHandler;
    /**
     * Holds the last reader created, which may stay set even when the task reports null.
     */
    private FtReader mFtReader;

    // ***************************************************************
    //                  Public Local Methods
    // ***************************************************************

    public interface ConnectAsyncTaskDelegates {
        public void didConnectAsyncTaskFinished(FtReader aFtReader);
    }

    /**
     * Must be called before the task finishes for onPostExecute to deliver the result.
     */
    public void registerDelegates(ConnectAsyncTaskDelegates aConnectAsyncTaskDelegates) {
        mConnectAsyncTaskDelegates = aConnectAsyncTaskDelegates;
    }

    // ***************************************************************
    //                  Constructor
    // ***************************************************************

    public ConnectAsyncTask(Context aContext, Handler aHandler){
        super();
        LogUtil.Logd("ConnectAsyncTask");
        mContext = aContext;
        mHandler = aHandler;
    }

    // ***************************************************************
    //                  AsyncTask Methods
    // ***************************************************************
    
    protected FtReader doInBackground(BluetoothDevice... devices){
        LogUtil.Logd("Start Connect");
        // Only the first device is used; executing with no devices throws here, outside the try
        // block.
        BluetoothDevice device = devices[0];
        
        FtReader lFtReader;
        try {
            lFtReader = new FtReader(device.getAddress(), mContext);

            // Assigned before monitoring starts, so a failure in registerCardStatusMonitoring
            // leaves this field set while null is returned.
            mFtReader = lFtReader;
            // start monitoring card device
            lFtReader.registerCardStatusMonitoring(mHandler);
        } 
        catch (Exception e) {
            LogUtil.Loge ("Connect Error: " + e.toString());
            // Any failure, during construction or monitoring setup, is reported to the delegate as
            // a null reader.
            return null;
        }
        
        return mFtReader;
    }

    /**
     * Runs on the main thread, so the delegate can update the UI directly.
     */
    protected void onPostExecute(FtReader result) {
        LogUtil.Logd("Stop Connect");
        if(mConnectAsyncTaskDelegates!=null) {
            mConnectAsyncTaskDelegates.didConnectAsyncTaskFinished(result);
        }
    }

}
