/*
 * Wire-side form of a command, built by CommandPacketAdapter from a CommandPacket and turned into
 * bytes by BinaryDataFormatter. It mirrors CommandPacket, except that the parameters are already
 * DataValue trees. Serialize writes its fields in declaration order. The fields are final, but the
 * DataValues array is kept as the same reference it was given.
 */
package Communication;

/**
 * A command as it goes on the wire: its name, indices, exception flag and DataValues.
 */
public class DataPacket
{
    private final String __CommandName;
    private final int __ControllerIndex;
    private final int __ChannelIndex;
    private final int __DeviceIndex;
    private final boolean __IsException;
    private final DataValue[] __DataValues;

    public DataPacket(String commandName, int controllerIndex, int channelIndex, int deviceIndex,
            boolean isException, DataValue[] dataValues)
    {
        __CommandName = commandName;
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        __IsException = isException;
        __DataValues = dataValues;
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

    public DataValue[] DataValues()
    {
        return __DataValues;
    }
}
