package Communication.Tcp;

import static Communication.CommunicationConstants.DEFAULT_LARGE_PORT;
import static Communication.CommunicationConstants.DEFAULT_NOTIFY_PORT;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.ByteArrayList;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommandReceivedEventObject;
import Communication.CommunicationException;
import Communication.DataReceivedEventObject;
import Communication.ICommandListener;
import Communication.IDataListener;
import Communication.QuickCommandReceivedEventObject;

import java.io.IOException;

/**
 * Joins the gateway to the caller's ICommandListener: decodes the packets the gateway receives
 * into commands, and encodes replies for the gateway to send. One adapter and one formatter serve
 * every port behind one lock, because the gateway calls in from one thread per port and the
 * adapter keeps state for each packet.
 */
public class TcpPacketManager implements IDataListener
{
    private static TcpPacketManager __Instance;
    private static final Object __InstanceLocker = new Object();

    private final Object __Locker = new Object();
    private final CommandPacketAdapter __Adapter = new CommandPacketAdapter();
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    private ICommandListener __CommandListener;
    private TcpPacketGateway __Gateway;
    private volatile String __LastCommand;

    /**
     * Double-checked lazy creation, as SocketPool.Instance().
     */
    public static final TcpPacketManager Instance()
    {
        if (__Instance == null)
        {
            synchronized (__InstanceLocker)
            {
                if (__Instance == null)
                {
                    __Instance = new TcpPacketManager();
                }
            }
        }
        return __Instance;
    }

    /**
     * Listens on every port and hands what arrives to commandListener.
     */
    public void Start(ICommandListener commandListener) throws CommunicationException, IOException
    {
        if (commandListener == null)
        {
            throw new IllegalArgumentException("commandListener");
        }

        // The listener is set before the gateway starts, since the gateway's callbacks use it
        // right away.
        __CommandListener = commandListener;
        __Gateway = new TcpPacketGateway(this);
        __Gateway.Listen();
    }

    public void Stop() throws InterruptedException, IOException
    {
        // Valid only after Start, because __Gateway is null until then.
        __Gateway.Stop();
        __Gateway.ShutdownSockets();
    }

    /**
     * The bytes go first to QuickCommandReceived; unless it handles them, they are decoded and go
     * to InformationRequestReceived for the information port, or to CommandReceived.
     */
    @Override
    public void DataRecieved(DataReceivedEventObject eventObject)
    {
        // Runs outside the lock on the raw bytes. A listener that returns true stops the packet
        // here, and it is never decoded.
        if (__CommandListener.QuickCommandReceived(
                new QuickCommandReceivedEventObject(this, eventObject.Data(), eventObject.Port())))
        {
            return;
        }

        CommandPacket packet;
        try
        {
            // The adapter keeps state for each packet, so decoding holds the lock that Send also
            // takes.
            synchronized (__Locker)
            {
                packet = __Adapter.TransformToCommandPacket(__Formatter.Deserialize(eventObject.Data()));
            }
        }
        catch (CommunicationException e)
        {
            // A packet that fails to decode is logged and dropped; the listener hears nothing of
            // it.
            AtolaLogger.WriteError(e);
            return;
        }
        // Volatile, so LastCommand sees this value from any thread.
        __LastCommand = packet.CommandName();

        CommandReceivedEventObject commandReceived = new CommandReceivedEventObject(this, packet, eventObject.Port());
        // The listener is called outside the lock, so a slow handler does not hold up decoding on
        // other ports.
        if (eventObject.IsInformationRequest())
        {
            __CommandListener.InformationRequestReceived(commandReceived);
        }
        else
        {
            __CommandListener.CommandReceived(commandReceived);
        }
    }

    @Override
    public void ConnectionEstablished()
    {
        __CommandListener.ConnectionEstablished();
    }

    public void Send(CommandPacket packet, int port) throws CommunicationException
    {
        Send(packet, port, null);
    }

    /**
     * Sends the packet, and the block right after it if there is one, on the socket that the
     * listener's Is*Command places the command's name on, else on the port's own socket. The
     * notify socket takes the packet's bytes only.
     */
    public void Send(CommandPacket packet, int port, CopyBuffer block) throws CommunicationException
    {
        if (packet == null)
        {
            throw new IllegalArgumentException("packet");
        }

        byte[] bytes;
        synchronized (__Locker)
        {
            bytes = __Formatter.Serialize(__Adapter.TransformToDataPacket(packet));
        }
        // The list is growable and holds exactly the packet's bytes; the block, if any, goes after
        // them as the linked buffer.
        ByteArrayList data = new ByteArrayList(bytes.length, false);
        data.Add(bytes, 0, bytes.length);
        data.SetLinkedBuffer(block);

        String commandName = packet.CommandName();
        // The checks run in order, so a GPIO command wins over notify, and notify wins over
        // reserve. The notify port matches whatever the command's name, and a block sent that way
        // is dropped.
        if (__CommandListener.IsGPIOCommand(commandName))
        {
            __Gateway.SendToGPIO(data);
        }
        else if (__CommandListener.IsNotifyCommand(commandName) || port == DEFAULT_NOTIFY_PORT)
        {
            __Gateway.Notify(bytes);
        }
        else if (__CommandListener.IsReserveCommand(commandName))
        {
            __Gateway.SendReserve(data);
        }
        else if (port == DEFAULT_LARGE_PORT)
        {
            __Gateway.SendLarge(data);
        }
        else
        {
            __Gateway.Send(data, port);
        }
    }

    /**
     * The name of the last command received.
     */
    public String LastCommand()
    {
        return __LastCommand;
    }
}
