/*
 * Checks IabResult's message: the response text alone when the given message is null, empty or
 * blank, otherwise the message followed by the response text in parentheses, plus isSuccess for 0
 * and isFailure for 7.
 */
package iab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IabResultTest {
    @Test
    public void messageTellsTheResponse() {
        IabResult ok = new IabResult(0, null);
        assertEquals("0:OK", ok.getMessage());
        assertTrue(ok.isSuccess());

        IabResult owned = new IabResult(7, "Purchase failed");
        assertEquals("Purchase failed (response: 7:Item already owned)", owned.getMessage());
        assertTrue(owned.isFailure());

        // A message of just a space counts as blank, like the empty and null ones.
        assertEquals("8:Item not owned", new IabResult(8, " ").getMessage());
        assertEquals("9:Unknown response", new IabResult(9, "").getMessage());
        assertEquals("-1:Unknown response", new IabResult(-1, null).getMessage());
    }
}
