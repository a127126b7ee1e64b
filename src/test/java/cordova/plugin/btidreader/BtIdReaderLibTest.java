/*
 * Tests BtIdReaderLib without a Cordova host, constructed with null. It checks how getUserInfo
 * maps an EidData, and that getDeviceName returns the phone's Bluetooth adapter name.
 */
package cordova.plugin.btidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtIdReaderLibTest {

    @Test
    public void getUserInfoMapsAReadOrItsError() {
        EidData data = EidData.create();
        data.setError("OK");
        Identity identity = new Identity();
        identity.name = "Peeters";
        identity.firstName = "Anna";
        data.setIdentity(identity);
        Address address = new Address();
        address.zip = "1000";
        data.setAddress(address);
        data.setPicData(new byte[] {1});
        BtIdReaderLib reader = new BtIdReaderLib(null);
        EidUserInfo info = reader.getUserInfo(data);
        assertEquals("Peeters", info.LastName);
        assertEquals("Anna", info.FirstName);
        assertEquals("1000", info.Zip);
        // Photo stays null here even though picData was set. ErrorMessage is null when error is
        // "OK".
        assertNull(info.Photo);
        assertNull(info.ErrorMessage);

        // With the same data but error "NOK", only ErrorMessage is filled and the identity fields
        // stay null.
        data.setError("NOK");
        info = reader.getUserInfo(data);
        assertEquals("NOK", info.ErrorMessage);
        assertNull(info.LastName);
    }

    @Test
    public void getDeviceNameIsThePhonesBluetoothName() {
        // The name set on the default adapter is the one getDeviceName returns.
        BluetoothAdapter.getDefaultAdapter().setName("Anna's phone");
        assertEquals("Anna's phone", new BtIdReaderLib(null).getDeviceName());
    }
}
