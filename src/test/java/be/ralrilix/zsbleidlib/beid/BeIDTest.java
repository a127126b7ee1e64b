/*
 * Tests BeID's tag-length-value parsing on hand-built bytes, and an Identity's round trip through
 * a Parcel.
 */
package be.ralrilix.zsbleidlib.beid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BeIDTest {

    @Test
    public void lengthsOverOneByteAndTruncatedEntries() {
        char[] street = new char[200];
        Arrays.fill(street, 'a');
        // Layout: tag 1 with a two-byte length and 200 bytes of 'a', tag 2 holding "10", then tag
        // 3 whose length 9 has no bytes behind it.
        byte[] data = new byte[3 + 200 + 4 + 2];
        data[0] = 0x01;
        data[1] = (byte) 0x81; // 1 << 7
        data[2] = 0x48;        // + 72 = 200
        System.arraycopy(new String(street).getBytes(), 0, data, 3, 200);
        data[203] = 0x02;
        data[204] = 0x02;
        data[205] = '1';
        data[206] = '0';
        data[207] = 0x03;
        data[208] = 0x09; // runs past the end: parsing stops
        Address address = BeID.parseAddress(data);
        assertEquals(new String(street), address.streetAndNumber);
        assertEquals("10", address.zip);
        assertNull(address.municipality);
    }

    @Test
    public void identityTravelsThroughAParcel() {
        // Tag 7 gives name "No". Tag 2 bytes 0A BC become chipNumber "0A BC", in
        // Util.byteArrayToHexString's form.
        Identity identity = BeID.parseIdentity(new byte[] {0x07, 0x02, 'N', 'o', 0x02, 0x02, 0x0A, (byte) 0xBC});
        Parcel parcel = Parcel.obtain();
        identity.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Identity copy = Identity.CREATOR.createFromParcel(parcel);
        assertEquals("No", copy.name);
        assertEquals("0A BC", copy.chipNumber);
        // A field absent from the card data stays null after the parcel round trip.
        assertNull(copy.firstName);
    }
}
