/*
 * Checks that SocketPool gives each of its ports its own BinaryDataFormatter and a serializer
 * bound to that formatter. The stub Serializer serves as a prototype whose Create builds a copy
 * around a given formatter, and the test reads that formatter back through the field to compare.
 */
package Communication.Tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import Communication.BinaryDataFormatter;
import Communication.IQuickCommandSerializer;

import java.util.HashSet;

import org.junit.Test;

public class SocketPoolTest
{
    /**
     * The stub keeps the formatter it was built with, so the test can see which formatter the pool
     * passed to Create.
     */
    private static class Serializer implements IQuickCommandSerializer
    {
        private final BinaryDataFormatter __Formatter;

        Serializer(BinaryDataFormatter formatter)
        {
            __Formatter = formatter;
        }

        @Override
        public IQuickCommandSerializer Create(BinaryDataFormatter formatter)
        {
            return new Serializer(formatter);
        }
    }

    @Test
    public void EachPoolPortGetsItsOwnFormatterAndItsSerializer()
    {
        SocketPool pool = new SocketPool();
        // The prototype holds a null formatter. Any serializer the pool returns with a real
        // formatter must therefore come from Create.
        pool.InitFormatters(new Serializer(null));

        HashSet<BinaryDataFormatter> formatters = new HashSet<>();
        for (int port = 4440; port <= 4447; port++)
        {
            BinaryDataFormatter formatter = pool.GetFormatter(port);
            formatters.add(formatter);
            assertSame(formatter, ((Serializer) pool.GetSerializer(port)).__Formatter);
        }
        // Ports 4440 to 4447 inclusive are eight ports, so eight distinct formatters means no port
        // shares one.
        assertEquals(8, formatters.size());
    }

    @Test(expected = IllegalStateException.class)
    public void GetSerializerRefusesPortOutsidePool()
    {
        // 4448 lies one past the pool's last port, 4447.
        new SocketPool().GetSerializer(4448);
    }
}
