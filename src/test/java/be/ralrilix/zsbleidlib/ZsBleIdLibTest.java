/*
 * Tests ZsBleIdLib under Robolectric, against the reader folder that ReaderFolder writes into a
 * temporary directory. setUp records every reader-listener and card-listener call as a string in
 * events, so tests can assert on both the order and the count of those calls. Readers appear
 * through announce. runMainLooper idles the main looper until an awaited entry shows up or the
 * time runs out. scans() shows whether a BLE scan is currently registered.
 */
package be.ralrilix.zsbleidlib;

import static cordova.plugin.btidreader.ReadEIdInfoExample.announce;
import static cordova.plugin.btidreader.ReadEIdInfoExample.runMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;

import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.Identity;
import be.ralrilix.zsbleidlib.domain.ReturnCode;
import be.ralrilix.zsbleidlib.reader.CardStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ZsBleIdLibTest {

    /**
     * Begins with FT_, the prefix the library connects to; a device named "Headphones" is ignored.
     */
    private static final String READER = "FT_1234";
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File card;
    private ZsBleIdLib lib;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Also points ftreader.dir at this test's folder. card is the card folder, which tests
        // rename or delete to take the card out.
        card = ReaderFolder.create(tmp.getRoot());
        // Bluetooth must be on before the library starts, or initSDK answers BlueToothNotEnabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        lib = new ZsBleIdLib(RuntimeEnvironment.getApplication());
        lib.registerReaderEventListener(new ZsBleIdLib.OnCardReaderEventListener() {
            @Override
            public void onReaderConnected(String readerName) {
                events.add("connected " + readerName);
            }

            @Override
            public void onReaderDisconnected(String readerName) {
                events.add("disconnected " + readerName);
            }
        });
        lib.registerCardEventListener(new ZsBleIdLib.OnCardEventListener() {
            @Override
            public void onCardInserted() {
                events.add("inserted");
            }

            @Override
            public void onCardRemoved() {
                events.add("removed");
            }
        });
    }

    /**
     * The callbacks registered on the Robolectric scanner; an empty set means no scan is running.
     */
    private Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** Scans, lets an FT_ reader advertise, and waits for it and its first card message. */
    private void connect() {
        assertEquals(ReturnCode.OK, lib.initSDK());
        lib.startScanning();
        announce(READER, ADDRESS);
        assertTrue(runMainLooper(5000, () -> events.contains("connected " + READER)
                && (events.contains("inserted") || events.contains("removed"))));
    }

    private boolean await(String event) {
        return runMainLooper(5000, () -> events.contains(event));
    }

    @Test
    public void initSdkTellsWhetherBluetoothCanBeUsed() {
        assertEquals(ReturnCode.OK, lib.initSDK());
        // Order matters: disabling is checked first, then lack of support. getLastError reports
        // the latest initSDK result.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals(ReturnCode.BlueToothNotEnabled, lib.initSDK());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(ReturnCode.BlueToothNotSupported, lib.initSDK());
        assertEquals(ReturnCode.BlueToothNotSupported, lib.getLastError());
    }

    @Test
    public void scanningConnectsTheFirstFtReaderOnly() {
        assertFalse(lib.isValidReader());
        lib.initSDK();
        lib.startScanning();
        announce("Headphones", "00:11:22:33:44:66");
        // The condition never holds, so this always runs the full 300 ms, giving the library time
        // to react before asserting that nothing happened.
        runMainLooper(300, () -> false);
        assertTrue(events.isEmpty());
        assertEquals(1, scans().size());

        announce(READER, ADDRESS);
        assertTrue(await("connected " + READER));
        // The scan ends as soon as a reader connects.
        assertTrue(scans().isEmpty());
        assertTrue(lib.isValidReader());
    }

    @Test
    public void aFailedConnectionScansAgain() {
        // With no ftreader.dir, opening the reader throws FtBlueReadException, so the connection
        // fails.
        System.clearProperty("ftreader.dir");
        lib.initSDK();
        lib.startScanning();
        announce(READER, ADDRESS);
        assertTrue(scans().isEmpty());
        // After the failure, a new scan is registered within 5 s.
        assertTrue(runMainLooper(5000, () -> !scans().isEmpty()));
        assertFalse(lib.isValidReader());

        // Restoring the folder lets the next advertisement connect over the new scan.
        System.setProperty("ftreader.dir", tmp.getRoot().getPath());
        announce(READER, ADDRESS);
        assertTrue(await("connected " + READER));
    }

    @Test
    public void theTimeLimitEndsAScan() {
        lib.initSDK();
        lib.startScanning(10000);
        // idleFor advances looper time: after 9000 of the 10000 ms the scan still runs; the next
        // 1000 ms end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(1, scans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(scans().isEmpty());
    }

    @Test
    public void cardListenersFollowTheCard() {
        // CardUnknown until a reader has sent its first card message.
        assertEquals(CardStatus.CardUnknown, lib.getCardStatus());
        connect();
        assertEquals(List.of("connected " + READER, "inserted"), events);
        assertEquals(CardStatus.CardPresent, lib.getCardStatus());

        File out = new File(tmp.getRoot(), "out");
        // The monitor polls every 100 ms and sends a message only on a change, so renaming out and
        // back gives one "removed" and one more "inserted": four events in total.
        assertTrue(card.renameTo(out));
        assertTrue(await("removed"));
        assertEquals(CardStatus.CardAbsent, lib.getCardStatus());
        assertTrue(out.renameTo(card));
        assertTrue(runMainLooper(5000, () -> events.size() == 4));
        assertEquals("inserted", events.get(3));
    }

    @Test
    public void aListenerMayUnregisterItselfWhenTheCardGoesIn() {
        // Unregistering during dispatch must not stop the listener after it from being called. The
        // expected list shows listeners are called in registration order, with the setUp listener
        // first.
        lib.registerCardEventListener(new ZsBleIdLib.OnCardEventListener() {
            @Override
            public void onCardInserted() {
                events.add("once");
                lib.unregisterCardEventListener(this);
            }

            @Override
            public void onCardRemoved() {
            }
        });
        lib.registerCardEventListener(new ZsBleIdLib.OnCardEventListener() {
            @Override
            public void onCardInserted() {
                events.add("last");
            }

            @Override
            public void onCardRemoved() {
            }
        });
        connect();
        assertTrue(await("last"));
        assertEquals(List.of("connected " + READER, "inserted", "once", "last"), events);
    }

    @Test
    public void powerOnAndOff() {
        assertEquals(ReturnCode.NoReader, lib.powerOnCard());
        assertEquals(ReturnCode.NoReader, lib.powerOffCard());
        connect();
        assertEquals(ReturnCode.OK, lib.powerOnCard());
        // A second power-on of a powered card still answers OK.
        assertEquals(ReturnCode.OK, lib.powerOnCard());
        assertEquals(ReturnCode.OK, lib.powerOffCard());
        assertTrue(card.renameTo(new File(tmp.getRoot(), "out")));
        // With the card folder moved away, power-on finds no card and answers NOK.
        assertEquals(ReturnCode.NOK, lib.powerOnCard());
    }

    @Test
    public void readsIdentityAddressAndPicture() {
        connect();
        lib.powerOnCard();
        Identity identity = lib.getIdentity();
        assertEquals(ReturnCode.OK, lib.getLastError());
        assertEquals("592123456789", identity.cardNumber);
        assertEquals("Peeters", identity.name);
        assertEquals("Anna", identity.firstName);
        assertEquals("01 JAN 1985", identity.birthDate);
        assertEquals("F", identity.sex);
        Address address = lib.getAddress();
        assertEquals("Grote Markt 1", address.streetAndNumber);
        assertEquals("1000", address.zip);
        assertEquals("Brussel", address.municipality);
        assertArrayEquals(ReaderFolder.PHOTO, lib.getPicture());
        assertEquals(ReturnCode.OK, lib.getLastError());
    }

    @Test
    public void readsTellWhyTheyGaveNull() {
        assertNull(lib.getIdentity());
        assertEquals(ReturnCode.NoReader, lib.getLastError());
        connect();
        lib.powerOnCard();
        // Without file 4033, SELECT answers 6A82, so only the address read fails; the identity can
        // still be read afterwards.
        assertTrue(new File(card, "4033").delete());
        assertNull(lib.getAddress());
        assertEquals(ReturnCode.CardError, lib.getLastError());
        assertNotNull(lib.getIdentity());
    }

    @Test
    public void aReaderThatFailsTheCheckIsClosed() throws Exception {
        // Replaces the manufacturer before connecting. The connection still succeeds, but the
        // first read fails the reader check, closes the reader and tells reader listeners.
        ReaderFolder.writeReader(tmp.getRoot(), "Another maker");
        connect();
        lib.powerOnCard();
        assertNull(lib.getPicture());
        assertEquals(ReturnCode.ManufacturerNameNotSupported, lib.getLastError());
        assertFalse(lib.isValidReader());
        assertTrue(events.contains("disconnected " + READER));
    }

    @Test
    public void closingTheReaderTellsReaderListeners() {
        connect();
        assertEquals(ReturnCode.OK, lib.closeReader());
        assertEquals("disconnected " + READER, events.get(events.size() - 1));
        assertFalse(lib.isValidReader());
        // A second close finds no reader. closeSDK then resets the last error to OK.
        assertEquals(ReturnCode.NoReader, lib.closeReader());
        assertEquals(ReturnCode.OK, lib.closeSDK());
        assertEquals(ReturnCode.OK, lib.getLastError());
    }
}
