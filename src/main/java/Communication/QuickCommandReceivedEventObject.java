package Communication;

import java.util.EventObject;

/**
 * A received packet's bytes, offered before they are decoded, and the port they came on.
 */
public class QuickCommandReceivedEventObject extends EventObject
{
    private final byte[] __Data;
    private final int __Port;

    public QuickCommandReceivedEventObject(Object source, byte[] data, int port)
    {
        super(source);
        // The same array the gateway received, before any decoding.
        __Data = data;
        __Port = port;
    }

    public byte[] Data()
    {
        return __Data;
    }

    public int Port()
    {
        return __Port;
    }
}
