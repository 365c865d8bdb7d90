/*
 * Turns a billing response code into text of the form code colon description, with a fixed unknown
 * text for any code outside the table.
 */
package iab.util;

/**
 * Texts of the Google Play billing response codes.
 */
public class IabHelper {
    private static final String[] RESPONSE_DESCS = {
            "OK",
            "User canceled",
            "Service unavailable",
            "Billing unavailable",
            "Item unavailable",
            "Developer error",
            "Error",
            "Item already owned",
            "Item not owned",
    };

    public static String getResponseDesc(int code) {
        // Codes index the table directly, so 0 gives 0:OK and 8 gives 8:Item not owned, while -1
        // or 9 give the unknown text.
        if (code < 0 || code >= RESPONSE_DESCS.length) {
            return code + ":Unknown response";
        }
        return code + ":" + RESPONSE_DESCS[code];
    }
}
