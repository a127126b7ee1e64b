package be.ralrilix.zsbleidlib.domain;

public class Util {

    /**
     * Turns space-separated hex bytes, as EidConstants writes them ("00 A4 02 0C"), into bytes.
     * Either case is accepted.
     */
    public static byte[] hexStringToByteArray(String hex) {
        String digits = hex.replace(" ", "");
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * The reverse of hexStringToByteArray: upper-case hex bytes separated by spaces.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(String.format("%02X", b & 0xff));
        }
        return result.toString();
    }
}
