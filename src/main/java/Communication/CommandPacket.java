/*
 * Holds a command in caller-side form, where the parameters are plain Java objects.
 * TcpPacketManager converts it to and from DataPacket through CommandPacketAdapter. The fields are
 * final, but the Parameters array is stored and returned as the same reference, so changes made to
 * that array afterwards show through the packet.
 */
package Communication;

/**
 * A command as the caller sees it: its name, indices, exception flag and parameter objects.
 */
public class CommandPacket
{
    private final String __CommandName;
    private final int __ControllerIndex;
    private final int __ChannelIndex;
    private final int __DeviceIndex;
    private final boolean __IsException;
    private final Object[] __Parameters;

    public CommandPacket(String commandName, int controllerIndex, int channelIndex, int deviceIndex,
            boolean isException, Object[] parameters)
    {
        __CommandName = commandName;
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        __IsException = isException;
        __Parameters = parameters;
    }

    public String CommandName()
    {
        return __CommandName;
    }

    public int ControllerIndex()
    {
        return __ControllerIndex;
    }

    public int ChannelIndex()
    {
        return __ChannelIndex;
    }

    public int DeviceIndex()
    {
        return __DeviceIndex;
    }

    public boolean IsException()
    {
        return __IsException;
    }

    public Object[] Parameters()
    {
        return __Parameters;
    }
}
