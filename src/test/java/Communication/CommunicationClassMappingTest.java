/*
 * Exercises the static registry that pairs server class names with client class names. It checks
 * that a name cannot be taken twice and that array names map through their element type.
 */
package Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CommunicationClassMappingTest
{
    @Test
    public void NameUsedTwiceIsRefused() throws CommunicationException
    {
        CommunicationClassMapping.Map("server.Twice", "client.Twice");
        try
        {
            // "server.Twice" is already registered as a server name; reusing it as a client name
            // is refused too, so a name is unique across both sides.
            CommunicationClassMapping.Map("server.Other", "server.Twice");
            fail("a name already mapped was taken again");
        }
        catch (CommunicationException expected)
        {
        }
    }

    @Test
    public void ArrayNameMapsThroughElementMapping() throws CommunicationException, ClassNotFoundException
    {
        CommunicationClassMapping.Map("server.Foo", "client.Foo");

        assertEquals("server.Foo[]", CommunicationClassMapping.GetServerClassName("client.Foo[]"));
        assertEquals("client.Foo[]", CommunicationClassMapping.GetClientClassName("server.Foo[]"));
        // Primitive array names pass through unchanged, and GetServerClass("int[]") yields the
        // element class int.class, not the array class.
        assertEquals("int[]", CommunicationClassMapping.GetServerClassName("int[]"));
        assertEquals(int.class, CommunicationClassMapping.GetServerClass("int[]"));
    }
}
