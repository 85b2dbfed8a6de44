/*
 * Checks that Crypter.Decode restores what Crypter.Encode changed.
 */
package Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CrypterTest
{
    @Test
    public void DecodeUndoesEncode()
    {
        String encoded = Crypter.Encode("GET_STATUS");

        assertNotEquals("GET_STATUS", encoded);
        assertEquals("GET_STATUS", Crypter.Decode(encoded));
    }
}
