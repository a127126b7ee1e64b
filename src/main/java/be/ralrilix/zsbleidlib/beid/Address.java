package be.ralrilix.zsbleidlib.beid;

/**
 * Parsed address file fields. Any tag absent from the card data leaves its field null.
 */
public class Address {
    public String streetAndNumber;
    public String zip;
    public String municipality;
}
