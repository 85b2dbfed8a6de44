package Communication;

import java.util.EventObject;

/**
 * One received packet's bytes, the port it came on, and whether that is the information port.
 */
public class DataReceivedEventObject extends EventObject
{
    private final byte[] __Data;
    private final int __Port;
    /**
     * True only for bytes from the information port. TcpPacketManager then calls
     * InformationRequestReceived instead of CommandReceived.
     */
    private final boolean __IsInformationRequest;

    public DataReceivedEventObject(Object source, byte[] data, int port, boolean isInformationRequest)
    {
        super(source);
        // The received bytes are held as given and passed on unchanged to
        // QuickCommandReceivedEventObject.
        __Data = data;
        __Port = port;
        __IsInformationRequest = isInformationRequest;
    }

    public byte[] Data()
    {
        return __Data;
    }

    public int Port()
    {
        return __Port;
    }

    public boolean IsInformationRequest()
    {
        return __IsInformationRequest;
    }
}
