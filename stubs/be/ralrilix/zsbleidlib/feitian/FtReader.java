/*
 * Stand-in for the Bluetooth LE eID reader, its driver and the eID card in it, which cannot be had
 * here. It is not the reader maker's driver: it does what ZsBleIdLib asks of one, on a folder.
 *
 * The folder is named by the system property "ftreader.dir" and stands for the reader:
 *   reader.properties  manufacturerName, readerModel and readerName, as the reader reports them
 *   card/              present while a card is in; the card's files by file id (4031, 4033, 4035)
 * The card answers SELECT by file id (3F00 and DF01 are its folders) and READ BINARY at the P1 P2
 * offset for Le bytes, while it is powered; when fewer are left it answers 6C with the number left.
 */
package be.ralrilix.zsbleidlib.feitian;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class FtReader {

    private static final int CARD_PRESENT = 1;
    private static final int CARD_ABSENT = 3;
    private static final int CARD_STATUS_MESSAGE = 0xe001;
    private static final int NO_CARD = -1;
    private static final long POLL_MILLIS = 100;

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_WRONG_OFFSET = {0x6B, 0x00};
    private static final int SW1_WRONG_LENGTH = 0x6C;
    private static final byte[] SW_NO_CURRENT_FILE = {0x69, (byte) 0x86};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};

    private final File mCardDir;
    private final Properties mInfo = new Properties();
    private boolean mPowerOn;
    private File mSelected;
    private Thread mMonitor;

    public FtReader(String address, Context context) throws FtBlueReadException {
        String dir = System.getProperty("ftreader.dir");
        if (dir == null) {
            throw new FtBlueReadException("No reader at " + address + ": ftreader.dir is not set");
        }
        mCardDir = new File(dir, "card");
        try (InputStream in = new FileInputStream(new File(dir, "reader.properties"))) {
            mInfo.load(in);
        } catch (IOException e) {
            throw new FtBlueReadException("No reader at " + address + ": " + e);
        }
    }

    public String getManufacturerName() {
        return mInfo.getProperty("manufacturerName");
    }

    public String getReaderModel() {
        return mInfo.getProperty("readerModel");
    }

    public String getReaderName() {
        return mInfo.getProperty("readerName");
    }

    public int getCardStatus() {
        return mCardDir.isDirectory() ? CARD_PRESENT : CARD_ABSENT;
    }

    /**
     * A card that was taken out is no longer powered.
     */
    public synchronized boolean isPowerOn() throws FtBlueReadException {
        if (getCardStatus() != CARD_PRESENT) {
            mPowerOn = false;
        }
        return mPowerOn;
    }

    public synchronized int PowerOn() throws FtBlueReadException {
        if (getCardStatus() != CARD_PRESENT) {
            return NO_CARD;
        }
        mPowerOn = true;
        mSelected = null;
        return 0;
    }

    public synchronized int PowerOff() throws FtBlueReadException {
        mPowerOn = false;
        return 0;
    }

    /**
     * Sends one APDU to the powered card; recvBuf gets the answer, data then SW1 SW2, and
     * recvLen[0] its length. Returns 0, or NO_CARD when no powered card is in.
     */
    public synchronized int transApdu(int length, byte[] apdu, int[] recvLen, byte[] recvBuf) throws FtBlueReadException {
        if (!isPowerOn()) {
            return NO_CARD;
        }
        byte[] answer = answer(Arrays.copyOf(apdu, length));
        System.arraycopy(answer, 0, recvBuf, 0, answer.length);
        recvLen[0] = answer.length;
        return 0;
    }

    private byte[] answer(byte[] apdu) throws FtBlueReadException {
        int ins = apdu[1] & 0xff;
        if (ins == 0xA4 && apdu.length >= 7 && apdu[4] == 2) {
            String id = String.format("%02X%02X", apdu[5], apdu[6]);
            if (id.equals("3F00") || id.equals("DF01")) {
                mSelected = null;
                return SW_OK;
            }
            File file = new File(mCardDir, id);
            if (!file.isFile()) {
                return SW_FILE_NOT_FOUND;
            }
            mSelected = file;
            return SW_OK;
        }
        if (ins == 0xB0 && apdu.length >= 5) {
            if (mSelected == null) {
                return SW_NO_CURRENT_FILE;
            }
            byte[] content;
            try {
                content = Files.readAllBytes(mSelected.toPath());
            } catch (IOException e) {
                throw new FtBlueReadException("Card not readable: " + e);
            }
            int offset = ((apdu[2] & 0xff) << 8) | (apdu[3] & 0xff);
            int le = (apdu[4] & 0xff) == 0 ? 256 : apdu[4] & 0xff;
            if (offset >= content.length) {
                return SW_WRONG_OFFSET;
            }
            if (le > content.length - offset) {
                return new byte[] {(byte) SW1_WRONG_LENGTH, (byte) (content.length - offset)};
            }
            byte[] answer = Arrays.copyOfRange(content, offset, offset + le + 2);
            answer[le] = SW_OK[0];
            answer[le + 1] = SW_OK[1];
            return answer;
        }
        return SW_INS_NOT_SUPPORTED;
    }

    /**
     * Watches the card folder and sends handler a message (what 0xe001, arg1 1 for present or 3
     * for absent) on each change, the first one a moment after it starts.
     */
    public void registerCardStatusMonitoring(final Handler handler) {
        mMonitor = new Thread(new Runnable() {
            @Override
            public void run() {
                int last = 0;
                try {
                    while (true) {
                        Thread.sleep(POLL_MILLIS);
                        int status = getCardStatus();
                        if (status != last) {
                            last = status;
                            handler.obtainMessage(CARD_STATUS_MESSAGE, status, 0).sendToTarget();
                        }
                    }
                } catch (InterruptedException e) {
                    // readerClose
                }
            }
        }, "FtReader card monitor");
        mMonitor.setDaemon(true);
        mMonitor.start();
    }

    public void readerClose() {
        if (mMonitor != null) {
            mMonitor.interrupt();
        }
    }
}
