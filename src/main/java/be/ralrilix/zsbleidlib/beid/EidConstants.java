/*
 * Holds the card command APDUs as space-separated hex strings, plus the numeric tag and
 * document-type codes used with the card. Every field is public static and not final, so any code
 * can reassign them at run time. The tag codes match the case labels in BeID.parse, but that
 * method uses literal numbers, so editing a constant here does not change parsing. Identity and
 * address tags share the numbers 1 to 3, so the file being parsed decides the meaning.
 */
package be.ralrilix.zsbleidlib.beid;

/**
 * This class is regrouping the constants/static value used for beID
 * It also contains the header/trailer of the apdu commands 
 */
public class EidConstants {

    /**
     * Like the other commands, this is text; it has to be turned into bytes before it can be sent
     * to a reader.
     */
    public static String logoutApdu = "80 E6 00 00";

    /*
     * Constants
     */

    // Maximum number of bytes to be read when a binary du (data unit) is to be read.
    public static int BEID_READ_BINARY_MAX_LEN = 250;

    /**
     * Identity file tags, numbered 1 to 20 to match the identity switch in BeID.parse.
     */
    public static int BEID_TAG_CARDNUMBER = 1;
    public static int BEID_TAG_CHIPNUMBER = 2;
    public static int BEID_TAG_CARDVALIDITYDATEBEGIN = 3;
    public static int BEID_TAG_CARDVALIDITYDATEEND = 4;
    public static int BEID_TAG_CARDDELIVERYMUNICIPALITY = 5;
    public static int BEID_TAG_NATIONALNUMBER = 6;
    public static int BEID_TAG_LASTNAME = 7;
    public static int BEID_TAG_FIRSTNAME = 8;
    public static int BEID_TAG_THIRDNAME = 9;
    public static int BEID_TAG_NATIONALITY = 10;
    public static int BEID_TAG_PLACE_OF_BIRTH = 11;
    public static int BEID_TAG_BIRTHDAY = 12;
    public static int BEID_TAG_GENDER = 13;
    public static int BEID_TAG_NOBLECONDITION = 14;
    public static int BEID_TAG_DOC_TYPE = 15;
    public static int BEID_TAG_SPECIALSTATUS = 16;
    public static int BEID_TAG_PHOTO_DIGEST = 17;
    public static int BEID_TAG_DUPLICATE = 18;
    public static int BEID_TAG_SPECIALORGANISATION = 19;
    public static int BEID_TAG_MEMBEROFFAMILY = 20;
    /**
     * Address file tags restart at 1, so they overlap the first three identity tags.
     */
    public static int BEID_TAG_STREET = 1;
    public static int BEID_TAG_ZIP_CODE = 2;
    public static int BEID_TAG_MUNICIPALITY = 3;

    // document types
    public static int DOCYPE_BELGIAN_CITIZEN 		= 1;
    public static int DOCYPE_KIDS_CARD         		= 6;
    public static int DOCYPE_BOOTSTRAP_CARD    		= 7;
    public static int DOCYPE_HABILITATION_CARD 		= 8;
    /**
     * The codes are not contiguous and this one is listed out of numeric order, so no range check
     * over the list is valid.
     */
    public static int DOCYPE_EUROPEAN_BLUE_CARD_H	=19;
    public static int DOCYPE_FOREIGNER_A 			= 11;
    public static int DOCYPE_FOREIGNER_B			= 12;
    public static int DOCYPE_FOREIGNER_C			= 13;
    public static int DOCYPE_FOREIGNER_D			= 14;
    public static int DOCYPE_FOREIGNER_E			= 15;
    public static int DOCYPE_FOREIGNER_E_PLUS		= 16;
    public static int DOCYPE_FOREIGNER_F			= 17;
    public static int DOCYPE_FOREIGNER_F_PLUS		= 18;

    /**
     * The byte after the four header bytes counts the data that follows: 10 hex is the 16 data
     * bytes here, and 08 is the 8 data bytes in the verify and unblock commands, so editing the
     * data means editing that count too.
     */
    public static String beid_apdu_change_pin ="00 24 00 01 10 2f ff ff ff ff ff ff ff 2f ff ff ff ff ff ff ff";
    /**
     * Ends with a length byte of 14 hex (20) and carries no data, so it is only a header for 20
     * data bytes.
     */
    public static String generateSignatureCmd = "00 2A 9E 9A 14";
    public static String getResultCmd = "00 C0 00 00 00";
    /**
     * These prepare commands differ only in the algorithm byte (04, 02 or 01) and the final key
     * reference byte (82 or 83).
     */
    public static String prepareAuthenticationMD5Cmd = "00 22 41 B6 05 04 80 04 84 82";
    public static String prepareAuthenticationSHA1Cmd = "00 22 41 B6 05 04 80 02 84 82";
    public static String prepareNonRepudiationSHA1Cmd = "00 22 41 B6 05 04 80 02 84 83";
    public static String prepareNonRepudiationMD5Cmd = "00 22 41 B6 05 04 80 04 84 83";
    public static String prepareAuthenticationCmd = "00 22 41 B6 05 04 80 01 84 82";
    public static String prepareNonRepudiationCmd = "00 22 41 B6 05 04 80 01 84 83";
    /**
     * The trailing 00 is the expected response length; the read offset sits in the two bytes after
     * B0.
     */
    public static String readBinary ="00 B0 00 00 00";
    public static String retrieveSignatureCmd = "00 C0 00 00 80";
    public static String select_Belpic_AID="00 A4 04 0C 0C A0 00 00 01 77 50 4B 43 53 2D 31 35 00";
    public static String select_ID_AID ="00 A4 04 0C 0C A0 00 00 01 77 49 64 46 69 6C 65 73 00";
    /**
     * Selects an elementary file by the two-byte identifier after the 02 length; the neighbouring
     * commands differ only in that identifier.
     */
    public static String selectAddressFileCmd = "00 A4 02 0C 02 40 33";
    public static String selectAddressFileSignatureCmd = "00 A4 02 0C 02 40 34";
    /**
     * P1 08 selects by path from the master file, so the six data bytes form three two-byte path
     * steps.
     */
    public static String selectAuthenticationCertificateCmd = "00 A4 08 0C 06 3F 00 DF 00 50 38";
    public static String selectBEIDApplet = "00 A4 04 00 0F A0 00 00 00 30 29 05 70 00 AD 13 10 01 01 FF";
    public static String selectCaCertificateCmd = "00 A4 08 0C 06 3F 00 DF 00 50 3a";
    public static String selectCardMgr = "00 A4 04 00 07 A0 00 00 00 03 00 00";
    public static String selectDF00 = "00 A4 02 0C 02 DF 00";
    public static String selectDF01 = "00 A4 02 0C 02 DF 01";
    public static String selectFileCmd = "00 a4 02 00 02 3f 00";
    public static String selectIdentityFileCmd = "00 A4 02 0C 02 40 31";
    public static String selectIdentityFileSignatureCmd = "00 A4 02 0C 02 40 32";
    public static String selectMF = "00 A4 02 0C 02 3F 00";
    public static String selectNonRepudiationCertificateCmd = "00 A4 08 0C 06 3F 00 DF 00 50 39";
    public static String selectPhotoCommand = "00 A4 02 0C 02 40 35";
    public static String selectRRNCommand = "00 A4 02 0C 02 50 3C";
    public static String selectRootCaCertificateCmd = "00 A4 08 0C 06 3F 00 DF 00 50 3b";
    public static String selectSerialCmd = "00 A4 08 0C 06 3F 00 DF 00 50 32";
    public static String unblockCardApdu = "00 2c 00 01 08 2c FF FF FF FF FF FF FF";
    public static String verifyPinApdu = "00 20 00 01 08 2f ff ff ff ff ff ff ff";

}
