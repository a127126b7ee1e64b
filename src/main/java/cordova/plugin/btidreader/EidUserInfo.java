/*
 * Holder for the fields of one eID read, filled and serialised to JSON by BtIdReaderLib. Each
 * field is a public string with no default, so an unset field stays null. ErrorMessage is set only
 * when the read failed and is not written to the JSON.
 */
package cordova.plugin.btidreader;

public class EidUserInfo {
    public String FirstName;
    public String LastName;
    public String Municipality;
    public String StreetAndNumber;
    public String BirthLocation;
    public String BirthDate;
    public String Sex;
    public String Nationality;
    public String NationalNumber;
    public String NobleCondition;
    public String OtherName;
    public String CardNumber;
    public String ChipNumber;
    public String Photo;
    public String CardDeliveryMunicipality;
    public String CardValidityDateBegin;
    public String CardValidityDateEnd;
    public String DocumentType;
    public String Duplicata;
    public String MemberOfFamily;
    public String SpecialOrganisation;
    public String SpecialStatus;
    public String Zip;
    public String ErrorMessage;
}
