/*
 * Wraps a Bluetooth LE smart-card reader for reading an ID card. initSDK checks the adapter and
 * builds a scanner whose callback connects to the first device whose name contains "FT_", stores
 * the resulting FtReader and notifies reader listeners. Card insert and remove events arrive as
 * handler messages and fan out to card listeners. getIdentity, getAddress and getPicture each
 * verify the strings the reader reports about itself, select a file through a chain of APDUs and
 * read it in chunks with readBinary. Most public operations record their outcome in mLastError, so
 * a caller that gets null can ask getLastError why.
 */
package be.ralrilix.zsbleidlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.BeID;
import be.ralrilix.zsbleidlib.beid.EidConstants;
import be.ralrilix.zsbleidlib.beid.Identity;
import be.ralrilix.zsbleidlib.domain.ConnectAsyncTask;
import be.ralrilix.zsbleidlib.domain.LogUtil;
import be.ralrilix.zsbleidlib.domain.ReturnCode;
import be.ralrilix.zsbleidlib.domain.Util;
import be.ralrilix.zsbleidlib.feitian.FtBlueReadException;
import be.ralrilix.zsbleidlib.feitian.FtReader;
import be.ralrilix.zsbleidlib.reader.BleScanState;
import be.ralrilix.zsbleidlib.reader.BleScanner;
import be.ralrilix.zsbleidlib.reader.CardStatus;
import be.ralrilix.zsbleidlib.reader.SimpleScanCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds at most one connected reader, in mFtReader; null means no reader, and the
 * power and read methods check it before touching the card.
 */
public class ZsBleIdLib {

    /**
     * Reader callbacks. readerName is the Bluetooth device name captured when the scan matched,
     * and the disconnect call reuses the last connected name.
     */
    public interface OnCardReaderEventListener {
        public void onReaderConnected(String readerName);

        public void onReaderDisconnected(String readerName);
    }

    /**
     * Card callbacks, driven by the card status messages that reach mHandler.
     */
    public interface OnCardEventListener {
        public void onCardInserted();

        public void onCardRemoved();
    }

    /**
     * Status codes shared by the handler's msg.arg1 and by the value from FtReader.getCardStatus;
     * getCardStatus maps all three to CardStatus, while the handler reacts only to present and
     * absent.
     */
    private static final int CARD_PRESENT = 1;
    private static final int CARD_UNKNOWN = 2;
    private static final int CARD_ABSENT = 3;

    private static final String VERSION = "2017-12-02-001";

    /**
     * Set by initSDK. mBleScanner is built only once the adapter exists and is enabled, and stays
     * null otherwise.
     */
    private BluetoothAdapter mBlueToothAdapter;
    private BleScanner mBleScanner;

    private Context mContext;
    /**
     * The connected reader, or null. The connect delegate sets it; closeReader clears it,
     * including the close that checkRalrilixReader triggers when a check fails.
     */
    private FtReader mFtReader;
    /**
     * Device name that produced mFtReader. closeReader passes it to disconnect listeners, and it
     * is not cleared on close.
     */
    private String mReaderName;

    /**
     * Devices already handed to a connect attempt during the current scan. The scan callback skips
     * any device in here, so repeated scan results for one device do not start several
     * connections. It is cleared whenever a scan is started again.
     */
    private final ArrayList<BluetoothDevice> mBluetoothDevices = new ArrayList<>();

    final List<OnCardEventListener> mCardEventListeners = new ArrayList<OnCardEventListener>();
    final List<OnCardReaderEventListener> mCardReaderEventListeners = new ArrayList<OnCardReaderEventListener>();

    /**
     * Outcome of the last public operation that records one, or null before the first such call.
     * getCardStatus, isValidReader and the scanning methods leave it unchanged.
     */
    private ReturnCode mLastError;

    /**
     * Only stores the context; initSDK must run before scanning or connecting can happen.
     */
    public ZsBleIdLib(Context context) {
        this.mContext = context;
    }

    /**
     * Each listener is called inside its own try block, so one throwing listener does not stop the
     * others from being notified. The calls walk a copy of the list, so a listener may unregister
     * itself or another from inside its callback.
     */
    private void callOnReaderConnected(String readerName) {
        if (mCardReaderEventListeners != null) {
            LogUtil.Logd("delegate onReaderConnected(): " + mCardReaderEventListeners.size());
            for (OnCardReaderEventListener ls : new ArrayList<OnCardReaderEventListener>(mCardReaderEventListeners)) {
                try {
                    LogUtil.Logd("delegate onReaderConnected()");
                    ls.onReaderConnected(readerName);
                } catch (Exception ex) {
                    LogUtil.Loge("Exception in delegate onReaderConnected()");
                }
            }
        }
    }

    /**
     * Called from closeReader's finally block, so it fires whether the close succeeded or threw.
     */
    private void callOnReaderDisconnected(String readerName) {
        if (mCardReaderEventListeners != null) {
            LogUtil.Logd("delegate onReaderDisconnected(): " + mCardReaderEventListeners.size());
            for (OnCardReaderEventListener ls : new ArrayList<OnCardReaderEventListener>(mCardReaderEventListeners)) {
                try {
                    LogUtil.Logd("delegate onReaderDisconnected()");
                    ls.onReaderDisconnected(readerName);
                } catch (Exception ex) {
                    LogUtil.Loge("Exception in delegate onReaderDisconnected()");
                }
            }
        }
    }

    /**
     * Runs on mHandler's thread when a present status message arrives.
     */
    private void callOnCardInserted() {
        if (mCardEventListeners != null) {
            LogUtil.Logd("delegate onCardInserted(): " + mCardEventListeners.size());
            for (OnCardEventListener ls : new ArrayList<OnCardEventListener>(mCardEventListeners)) {
                try {
                    LogUtil.Logd("delegate onCardInserted()");
                    ls.onCardInserted();
                } catch (Exception ex) {
                    LogUtil.Loge("Exception in delegate onCardInserted()");
                }
            }
        }
    }

    /**
     * Runs on mHandler's thread when an absent status message arrives.
     */
    private void callOnCardRemoved() {
        if (mCardEventListeners != null) {
            LogUtil.Logd("delegate onCardRemoved(): " + mCardEventListeners.size());
            for (OnCardEventListener ls : new ArrayList<OnCardEventListener>(mCardEventListeners)) {
                try {
                    LogUtil.Logd("delegate onCardRemoved()");
                    ls.onCardRemoved();
                } catch (Exception ex) {
                    LogUtil.Loge("Exception in delegate onCardRemoved()");
                }
            }
        }
    }

    /**
     * Sends one command APDU given as hex and reduces the reply to OK or NOK from its last two
     * bytes alone. Response data is discarded, which is enough for the select commands. A reader
     * error code, a short reply and an exception all give NOK, and mLastError is left for the
     * callers to set.
     */
    private ReturnCode transmitApdu(String apdu) {
        LogUtil.Logd("transmitApdu");
        try {
            // Transmit APDU
            byte[] recvBuf = new byte[250];
            // transApdu writes the reply length into recvLen[0].
            int[] recvLen = new int[2];
            byte[] apduBytes = Util.hexStringToByteArray(apdu);
            int errorCode = this.mFtReader.transApdu(apduBytes.length, apduBytes, recvLen, recvBuf);

            if (errorCode != 0) {
                LogUtil.Loge(String.format("transmitAPDU returned error = %d", errorCode));
                return ReturnCode.NOK;
            }

            // Check SW1 SW2 for error
            if (recvLen[0] >= 2) {
                // SW1 and SW2 are the final two bytes. A reply ending 90 00 gives OK; any other
                // pair, or a reply of 0 or 1 byte, gives NOK.
                int status = recvBuf[recvLen[0] - 2] & 0xff;
                int status2 = recvBuf[recvLen[0] - 1] & 0xff;
                if (status == 0x90 && status2 == 0x00) {
                    LogUtil.Logd("transmitApdu OK");
                    return ReturnCode.OK;
                } else {
                    LogUtil.Logd(String.format("transmitAPDU: SW1 = [0x%02x], SW2 = [0x%02x]", status, status2));
                    return ReturnCode.NOK;
                }
            } else {
                LogUtil.Loge("transmitApdu invalid response length: " + recvLen[0]);
                return ReturnCode.NOK;
            }

        } catch (Exception e) {
            LogUtil.Loge("transmitApdu error: " + e.toString());
            return ReturnCode.NOK;
        }
    }

    /**
     * Reads the currently selected file in chunks with READ BINARY, moving the offset forward
     * after each accepted chunk until 8192 bytes are read or the card stops returning data. It
     * returns the collected bytes, or null on a reader error, an unexpected status word or an
     * exception. The select APDUs that choose the file must come first.
     */
    private byte[] readBinary() {
        LogUtil.Logd("readBinary");
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int index = 0;
            // Upper bound on the file size. Each chunk subtracts from it and the loop ends at
            // zero, so a file longer than 8192 bytes is cut off there.
            int nrOfBytesToRead = 8192;

            byte[] buffer = new byte[1024];
            int[] recvLen = new int[2];
            // Template command. Bytes 2 and 3 hold the offset and byte 4 the expected length, and
            // all three are overwritten on each pass.
            byte[] apdu = Util.hexStringToByteArray(EidConstants.readBinary);
            int errorCode = 0;

            while (nrOfBytesToRead > 0) {
                // Every request, retries included, waits 100 ms before it is sent.
                Thread.sleep(100);
                // update parameter poffset
                apdu[2] = (byte) ((index & 0xff00) >> 8);
                apdu[3] = (byte) (index & 0xff);
                // Asks for the smaller of the remaining count and BEID_READ_BINARY_MAX_LEN, so the
                // last chunk requests only what is left.
                apdu[4] = (byte) (nrOfBytesToRead < EidConstants.BEID_READ_BINARY_MAX_LEN ? nrOfBytesToRead : EidConstants.BEID_READ_BINARY_MAX_LEN);
                errorCode = this.mFtReader.transApdu(apdu.length, apdu, recvLen, buffer);

                if (errorCode != 0) {
                    LogUtil.Loge(String.format("transmitAPDU returned error = %d", errorCode)
                            + String.format(", SW1 = [0x%02x], SW2 = [0x%02x]", buffer[0], buffer[1]));

                    return null;
                } else {
                    // check if all data were read
                    if (recvLen[0] > 2 || (recvLen[0] == 2 && (buffer[0] & 0xff) == 0x6c)) {
                        // check SW1 SW1
                        int sw1 = buffer[recvLen[0] - 2] & 0xff;
                        // The reply is checked for a status word only if it carries data, or is
                        // exactly two bytes starting 6C.
                        int sw2 = buffer[recvLen[0] - 1] & 0xff;

                        if (sw1 == 0x6c) {
                            // The number of bytes read was longer than the actual file size.
                            Thread.sleep(100);
                            // 6C XX reports that the requested length was wrong and that XX bytes
                            // are available. The read is repeated at the same offset for XX bytes:
                            // 6C 3A repeats it for 58. Because the remaining count is replaced,
                            // the loop ends once those bytes arrive.
                            nrOfBytesToRead = sw2;
                            continue;
                        } else if (sw1 == 0x90 && sw2 == 0x00) {
                            // A 102-byte reply ending 90 00 appends 100 data bytes, moves index
                            // from 0 to 100 and lowers the remaining count from 8192 to 8092.
                            bout.write(buffer, 0, recvLen[0] - 2);
                            index += recvLen[0] - 2;
                            nrOfBytesToRead -= recvLen[0] - 2;
                        } else {
                            LogUtil.Loge(String.format("transmitAPDU: SW1 = [0x%02x], SW2 = [0x%02x]", sw1, sw2));
                            return null;
                        }
                    } else {
                        // Any other reply of two bytes or fewer ends the loop, and whatever was
                        // collected so far is returned as the whole file. An empty file gives an
                        // empty array, not null.
                        break;
                    }
                }
            }
            LogUtil.Logd("readBinary OK");
            return bout.toByteArray();
        } catch (Exception e) {
            LogUtil.Loge("readBinary error: " + e.toString());
            return null;
        }
    }

    /**
     * Called after a failed connect. Clearing the list lets the same device be matched again on
     * the new scan.
     */
    private void startScanner() {
        mBluetoothDevices.clear();
        mBleScanner.startBleScan();
    }

    /**
     * Checks, in order, the manufacturer name, the reader model and the reader name that the
     * reader reports, each against a fixed substring. The first mismatch, null or exception closes
     * the reader and returns that check's code. Because closeReader clears mFtReader and notifies
     * disconnect listeners, a failed check ends the connection, and later card calls return
     * NoReader until a new connect.
     */
    private ReturnCode checkRalrilixReader() {
        LogUtil.Logd("checkRalrilixReader");
        if (this.mFtReader != null) {
            // Placeholders, so the start log line has values before any query runs.
            String manufacturerName = "Unknown";
            String readerModel = "Unknown";
            String readerName = "Unknown";

            LogUtil.Logd(String.format("OEM INFO START: MANUFACTURERNAME = [%s], READERMODEL = [%s], READERNAME = [%s]", manufacturerName, readerModel, readerName));

            /* manufacturer name */
            try {
                manufacturerName = this.mFtReader.getManufacturerName();
                if (manufacturerName != null && manufacturerName.indexOf("Ralrilix NV/SA") >= 0) {
                    LogUtil.Logd("manufacturerName: OK");
                } else {
                    LogUtil.Logd("ManufacturerNameNotSupported");
                    closeReader();
                    return ReturnCode.ManufacturerNameNotSupported;
                }
            } catch (Exception ex) {
                LogUtil.Logd("Error in getManufacturerName" + ex.toString());
                closeReader();
                return ReturnCode.ManufacturerNameNotSupported;
            }
            /* reader model */
            try {
                readerModel = this.mFtReader.getReaderModel();
                if (readerModel != null && readerModel.indexOf("Sipiro M BLE") >= 0) {
                    LogUtil.Logd("readerModel: OK");
                } else {
                    LogUtil.Logd("ReaderModelNotSupported");
                    closeReader();
                    return ReturnCode.ReaderModelNotSupported;
                }
            } catch (Exception ex) {
                LogUtil.Logd("Error in getReaderModel" + ex.toString());
                closeReader();
                return ReturnCode.ReaderModelNotSupported;
            }
            /* reader name */
            try {
                readerName = this.mFtReader.getReaderName();
                if (readerName != null && readerName.indexOf("Sipiro M BLE") >= 0) {
                    LogUtil.Logd("readerName: OK");
                } else {
                    LogUtil.Logd("ReaderNameNotSupported");
                    closeReader();
                    return ReturnCode.ReaderNameNotSupported;
                }
            } catch (Exception ex) {
                LogUtil.Logd("Error in getReaderName" + ex.toString());
                closeReader();
                return ReturnCode.ReaderNameNotSupported;
            }

            LogUtil.Logd(String.format("OEM INFO: MANUFACTURERNAME = [%s], READERMODEL = [%s], READERNAME = [%s]", manufacturerName, readerModel, readerName));
            return ReturnCode.OK;
        } else {
            LogUtil.Logd("checkRalrilixReader: NoReader");
            return ReturnCode.NoReader;
        }
    }

    /**
     * Passed to ConnectAsyncTask and to registerCardStatusMonitoring. Built with the no-argument
     * constructor, it is bound to the looper of the thread that creates ZsBleIdLib, so listener
     * callbacks run there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // card status change notification
            if (msg.what == 0xe001) {
                // Only present and absent reach listeners; CARD_UNKNOWN and any other value are
                // ignored.
                switch (msg.arg1) {
                    case CARD_PRESENT:
                        LogUtil.Logd("CARD_PRESENT");
                        callOnCardInserted();
                        break;

                    case CARD_ABSENT:
                        LogUtil.Logd("CARD_ABSENT");
                        callOnCardRemoved();
                        break;
                }
            }
        }
    };

    /**
     * Duplicates are not filtered, so a listener registered twice receives each event twice. Each
     * unregister call removes one entry.
     */
    public synchronized void registerCardEventListener(OnCardEventListener ls) {
        mCardEventListeners.add(ls);
        LogUtil.Logd("registerCardEventListener: " + mCardEventListeners.size());
    }

    public synchronized void unregisterCardEventListener(OnCardEventListener ls) {
        mCardEventListeners.remove(ls);
        LogUtil.Logd("unregisterCardEventListener: " + mCardEventListeners.size());
    }

    public synchronized void registerReaderEventListener(OnCardReaderEventListener ls) {
        mCardReaderEventListeners.add(ls);
        LogUtil.Logd("registerReaderEventListener: " + mCardReaderEventListeners.size());
    }

    public synchronized void unregisterReaderEventListener(OnCardReaderEventListener ls) {
        mCardReaderEventListeners.remove(ls);
        LogUtil.Logd("unregisterReaderEventListener: " + mCardReaderEventListeners.size());
    }

    /**
     * After a null result it tells why. From getIdentity, for example, it holds NoReader, a
     * reader-check code, CardError, ReadError or ParseError.
     */
    public ReturnCode getLastError() {
        return mLastError;
    }

    private void setLastError(ReturnCode code) {
        mLastError = code;
    }

    /**
     * Needs Bluetooth present and enabled. Otherwise it returns early without a scanner, and the
     * scanning methods then do nothing. Calling it again builds a new scanner that replaces the
     * old one. It does not start a scan itself.
     */
    public synchronized ReturnCode initSDK() {
        LogUtil.Logd("initSDK()");
        LogUtil.Logd("ZsBleIdLib VERSION = " + getVersion());
        mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBlueToothAdapter == null) {
            setLastError(ReturnCode.BlueToothNotSupported);
            return ReturnCode.BlueToothNotSupported;
        } else if (!mBlueToothAdapter.isEnabled()) {
            setLastError(ReturnCode.BlueToothNotEnabled);
            return ReturnCode.BlueToothNotEnabled;
        }

        mBleScanner = new BleScanner(mContext, new SimpleScanCallback() {
            @Override
            public void onBleScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                // Locks the anonymous callback object, not ZsBleIdLib, so scan results are
                // serialised only with each other.
                synchronized (this) {
                    if (device != null && !mBluetoothDevices.contains(device)) {
                        String devName = device.getName();
                        // Only devices whose name contains FT_ are tried. The scan is stopped
                        // before connecting, so one device is tried per scan. On failure
                        // startScanner clears the list and scans again; on success scanning stays
                        // stopped.
                        if (devName != null && devName.indexOf("FT_") != -1) {
                            LogUtil.Logd("Device = " + devName);
                            mBleScanner.stopBleScan();
                            mBluetoothDevices.add(device);

                            // The result comes back later through the delegate, so the caller
                            // learns of a connected reader only through onReaderConnected.
                            ConnectAsyncTask connectAsyncTask = new ConnectAsyncTask(mContext, mHandler);
                            connectAsyncTask.registerDelegates(new ConnectAsyncTask.ConnectAsyncTaskDelegates() {
                                @Override
                                public void didConnectAsyncTaskFinished(FtReader result) {
                                    if (result != null) {
                                        mFtReader = result;
                                        mReaderName = devName;
                                        callOnReaderConnected(devName);
                                    } else {
                                        startScanner();
                                    }
                                }
                            });
                            // execute is called with no lock on ZsBleIdLib held, so the connect
                            // delegate writes mFtReader without taking that lock.
                            connectAsyncTask.execute(device);
                        }
                    }
                }
            }

            @Override
            public void onBleScanFailed(BleScanState bleState) {
                LogUtil.Logd("onBleScanFailed: " + bleState);
            }
        });
        setLastError(ReturnCode.OK);
        return ReturnCode.OK;
    }

    /**
     * Only closes the reader and returns OK even when no reader was open or the close failed; the
     * scanner is left in place.
     */
    public synchronized ReturnCode closeSDK() {
        LogUtil.Logd("closeSDK()");
        closeReader();
        setLastError(ReturnCode.OK);
        return ReturnCode.OK;
    }

    private synchronized ReturnCode openReader(BluetoothDevice device) {
        LogUtil.Logd("openReader()");
        try {
            mFtReader = new FtReader(device.getAddress(), mContext);
            if (mFtReader != null) {
                mFtReader.registerCardStatusMonitoring(mHandler);
                Thread.sleep(1000);
                LogUtil.Logd("openReader() OK");
                setLastError(ReturnCode.OK);
                return ReturnCode.OK;
            } else {
                LogUtil.Logd("openReader() NOK");
                mFtReader = null;
                setLastError(ReturnCode.NOK);
                return ReturnCode.NOK;
            }
        } catch (Exception e) {
            LogUtil.Loge("Can't create FT Reader: " + e.toString());
            mFtReader = null;
            setLastError(ReturnCode.NOK);
            return ReturnCode.NOK;
        }
    }

    /**
     * With nothing open it returns NoReader and does not notify listeners.
     */
    public synchronized ReturnCode closeReader() {
        LogUtil.Logd("closeReader()");
        if (mFtReader == null) {
            LogUtil.Logd("No Reader");
            setLastError(ReturnCode.NoReader);
            return ReturnCode.NoReader;
        } else {
            // mFtReader is set to null whether or not readerClose throws, so a failed close still
            // counts as disconnected and reader listeners get onReaderDisconnected
            // either way.
            try {
                mFtReader.readerClose();
                mFtReader = null;

                setLastError(ReturnCode.OK);
                return ReturnCode.OK;
            } catch (Exception e) {
                LogUtil.Loge("Can't close FT Reader: " + e.toString());
                mFtReader = null;

                setLastError(ReturnCode.NOK);
                return ReturnCode.NOK;
            } finally {
                callOnReaderDisconnected(mReaderName);
            }
        }
    }

    /**
     * Calls PowerOn only when the reader reports the card off, so a second call returns OK without
     * powering it again. Only FtBlueReadException becomes NOK; other exceptions reach the caller.
     */
    public synchronized ReturnCode powerOnCard() {
        LogUtil.Logd("powerOnCard()");
        if (mFtReader == null) {
            LogUtil.Logd("No Reader");
            setLastError(ReturnCode.NoReader);
            return ReturnCode.NoReader;
        } else {
            try {
                if (!mFtReader.isPowerOn()) {
                    int errorCode = mFtReader.PowerOn();
                    if (errorCode != 0) {
                        LogUtil.Loge("PowerOn failed: " + errorCode);
                        setLastError(ReturnCode.NOK);
                        return ReturnCode.NOK;
                    }
                    LogUtil.Logd("PowerOn OK");
                    setLastError(ReturnCode.OK);
                    return ReturnCode.OK;
                } else {
                    LogUtil.Logd("Allready powered on...");
                    setLastError(ReturnCode.OK);
                    return ReturnCode.OK;
                }
            } catch (FtBlueReadException e) {
                LogUtil.Loge("powerOnCard: " + e.toString());
                setLastError(ReturnCode.NOK);
                return ReturnCode.NOK;
            }
        }
    }

    /**
     * Mirror of powerOnCard: PowerOff runs only when the card reports powered, and an already-off
     * card returns OK.
     */
    public synchronized ReturnCode powerOffCard() {
        LogUtil.Logd("powerOffCard()");
        if (mFtReader == null) {
            LogUtil.Logd("No Reader");
            setLastError(ReturnCode.NoReader);
            return ReturnCode.NoReader;
        } else {
            try {
                if (mFtReader.isPowerOn()) {
                    int errorCode = mFtReader.PowerOff();
                    if (errorCode != 0) {
                        LogUtil.Loge("PowerOff failed: " + errorCode);
                        setLastError(ReturnCode.NOK);
                        return ReturnCode.NOK;
                    }
                    LogUtil.Logd("PowerOff OK");
                    setLastError(ReturnCode.OK);
                    return ReturnCode.OK;
                } else {
                    LogUtil.Logd("Allready powered off...");
                    setLastError(ReturnCode.OK);
                    return ReturnCode.OK;
                }
            } catch (FtBlueReadException e) {
                LogUtil.Loge("powerOffCard: " + e.toString());
                setLastError(ReturnCode.NOK);
                return ReturnCode.NOK;
            }
        }
    }

    /**
     * Runs a fixed chain: reader check, select MF, select DF01, select the identity file,
     * readBinary, then parse. A failed select is recorded as CardError, a null read as ReadError
     * and a null parse as ParseError, and null is returned. A failed reader check keeps its own
     * code and also closes the reader.
     */
    public synchronized Identity getIdentity() {
        LogUtil.Logd("getIdentity()");
        if (mFtReader == null) {
            LogUtil.Logd("No Reader");
            setLastError(ReturnCode.NoReader);
            return null;
        } else {
            ReturnCode result = checkRalrilixReader();
            if (result != ReturnCode.OK) {
                LogUtil.Logd("getIdentity - No OEM Reader");
                setLastError(result);
                return null;
            }

            // Each chain selects from the master file down, so it does not depend on which file an
            // earlier read left selected.
            result = transmitApdu(EidConstants.selectMF);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectMF Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            result = transmitApdu(EidConstants.selectDF01);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectDF01 Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            result = transmitApdu(EidConstants.selectIdentityFileCmd);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectIdentityFileCmd Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            byte[] data = readBinary();
            if (data == null) {
                LogUtil.Logd("Error reading Identity data...");
                setLastError(ReturnCode.ReadError);
                return null;
            }

            Identity identity = BeID.parseIdentity(data);
            if (identity == null) {
                LogUtil.Logd("Error parsing Identity data...");
                setLastError(ReturnCode.ParseError);
                return null;
            } else {
                setLastError(ReturnCode.OK);
                return identity;
            }
        }
    }

    /**
     * Same chain as getIdentity, ending with the address file and BeID.parseAddress.
     */
    public synchronized Address getAddress() {
        LogUtil.Logd("getAddress()");

        if (mFtReader == null) {
            LogUtil.Logd("No Reader");
            setLastError(ReturnCode.NoReader);
            return null;
        } else {
            ReturnCode result = checkRalrilixReader();
            if (result != ReturnCode.OK) {
                LogUtil.Logd("getAddress - No OEM Reader");
                setLastError(result);
                return null;
            }

            result = transmitApdu(EidConstants.selectMF);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectMF Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            result = transmitApdu(EidConstants.selectDF01);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectDF01 Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            result = transmitApdu(EidConstants.selectAddressFileCmd);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectAddressFileCmd Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            byte[] data = readBinary();
            if (data == null) {
                LogUtil.Logd("Error reading Address data...");
                setLastError(ReturnCode.ReadError);
                return null;
            }

            Address address = BeID.parseAddress(data);
            if (address == null) {
                LogUtil.Logd("Error parsing Address data...");
                setLastError(ReturnCode.ParseError);
                return null;
            } else {
                setLastError(ReturnCode.OK);
                return address;
            }
        }
    }

    /**
     * Same chain with the photo file. The raw bytes are returned unparsed, and an empty file gives
     * an empty array rather than null.
     */
    public synchronized byte[] getPicture() {
        LogUtil.Logd("getPicture()");

        ReturnCode result = ReturnCode.OK;

        if (mFtReader == null) {
            LogUtil.Logd("No Reader");
            setLastError(ReturnCode.NoReader);
            return null;
        } else {
            result = checkRalrilixReader();
            if (result != ReturnCode.OK) {
                LogUtil.Logd("getPicture - No OEM Reader");
                setLastError(result);
                return null;
            }

            result = transmitApdu(EidConstants.selectMF);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectMF Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            result = transmitApdu(EidConstants.selectDF01);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectDF01 Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            result = transmitApdu(EidConstants.selectPhotoCommand);
            if (result != ReturnCode.OK) {
                LogUtil.Loge("selectPhotoCommand Failed: " + result);
                setLastError(ReturnCode.CardError);
                return null;
            }

            byte[] data = readBinary();
            if (data == null) {
                LogUtil.Logd("Error reading picture data...");
                setLastError(ReturnCode.ReadError);
                return null;
            } else {
                setLastError(ReturnCode.OK);
                return data;
            }
        }
    }

    /**
     * maximumTime is passed straight to the scanner. Any running scan is stopped first, so the new
     * one starts with an empty device list. Nothing happens before a successful initSDK.
     */
    public synchronized void startScanning(long maximumTime) {
        LogUtil.Logd("startScanning: " + maximumTime);

        mBluetoothDevices.clear();

        if (mBleScanner != null) {
            if (mBleScanner.isScanning()) {
                mBleScanner.stopBleScan();
            }
            mBleScanner.startBleScan(maximumTime);
        }
    }

    /**
     * Same as the timed version, but it calls the scanner's startBleScan without a time limit.
     */
    public synchronized void startScanning() {
        LogUtil.Logd("startScanning");
        mBluetoothDevices.clear();

        if (mBleScanner != null) {
            if (mBleScanner.isScanning()) {
                mBleScanner.stopBleScan();
            }
            mBleScanner.startBleScan();
        }
    }

    /**
     * Stopping only halts discovery; a reader that is already connected stays connected.
     */
    public synchronized void stopScanning() {
        LogUtil.Logd("stopScanning");
        if (mBleScanner != null) {
            if (mBleScanner.isScanning()) {
                mBleScanner.stopBleScan();
            }
        }
    }

    /**
     * True from a successful connect until closeReader runs. It does not check that the reader
     * still answers.
     */
    public synchronized boolean isValidReader() {
        return (mFtReader != null);
    }

    /**
     * Asks the reader directly instead of waiting for handler events. Any exception, including the
     * one raised when no reader is connected, is swallowed and gives CardUnknown, as does any
     * unmapped code.
     */
    public synchronized CardStatus getCardStatus() {
        int status;
        CardStatus cardStatus = CardStatus.CardUnknown;
        try {
            status = this.mFtReader.getCardStatus();
            switch (status) {
                case CARD_PRESENT:
                    cardStatus = CardStatus.CardPresent;
                    break;
                case CARD_UNKNOWN:
                    cardStatus = CardStatus.CardUnknown;
                    break;
                case CARD_ABSENT:
                    cardStatus = CardStatus.CardAbsent;
                    break;
            }
        } catch (Exception e) {
        }
        return cardStatus;
    }

    private String getVersion() {
        return VERSION;
    }
}
