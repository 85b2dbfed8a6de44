/*
 * Event that TcpPacketManager hands to ICommandListener, pairing the decoded command with its port
 * so the reply can be sent back on that port.
 */
package Communication;

import java.util.EventObject;

/**
 * A received command and the port it came on.
 */
public class CommandReceivedEventObject extends EventObject
{
    private final CommandPacket __Packet;
    private final int __Port;

    public CommandReceivedEventObject(Object source, CommandPacket packet, int port)
    {
        super(source);
        __Packet = packet;
        __Port = port;
    }

    public CommandPacket Packet()
    {
        return __Packet;
    }

    public int Port()
    {
        return __Port;
    }
}
