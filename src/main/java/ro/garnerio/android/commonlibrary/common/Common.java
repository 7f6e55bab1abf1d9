package ro.garnerio.android.commonlibrary.common;

/**
 * Top of the helper chain, so callers reach all the string, HTTP and JSON helpers through Common.
 */
public class Common extends StringHelpers_02 {

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Does nothing.
     */
    public static void PrintStack() {
    }

}
