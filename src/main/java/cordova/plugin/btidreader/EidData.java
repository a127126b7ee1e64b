/*
 * Holds the result of one card read so BtIdReaderLib.getUserInfo can turn it into an EidUserInfo.
 * When error is "OK", getUserInfo copies the identity and address fields. Any other error text is
 * passed on alone.
 */
package cordova.plugin.btidreader;

import be.ralrilix.zsbleidlib.beid.Address;
import be.ralrilix.zsbleidlib.beid.Identity;

/**
 * What one read of the card gives: "OK" with identity, address and photo, or an error text.
 */
public class EidData {
    private String error;
    private Identity identity;
    private Address address;
    private byte[] picData;

    /**
     * Each call gives a new object with every field null.
     */
    public static EidData create() {
        return new EidData();
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public byte[] getPicData() {
        return picData;
    }

    public void setPicData(byte[] picData) {
        this.picData = picData;
    }
}
