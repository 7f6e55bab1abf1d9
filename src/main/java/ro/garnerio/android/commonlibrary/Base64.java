package ro.garnerio.android.commonlibrary;

/**
 * Base64 in the standard alphabet, over android.util.Base64.
 */
public class Base64 {

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }

    /**
     * Encodes with padding; line breaks only when lineSep is true.
     */
    public static String encodeToString(byte[] data, boolean lineSep) {
        return android.util.Base64.encodeToString(data, lineSep ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
    }
}
