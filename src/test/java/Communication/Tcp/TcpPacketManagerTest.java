/*
 * Starts the TcpPacketManager singleton before each test and stops it after. Clients on loopback
 * ports send framed, serialized commands. The listener sorts what arrives into queues and answers
 * the quick, GPIO, notify and reserve questions by command name. The Stop tests call Stop
 * themselves, and the @After Stop still runs after them.
 */
package Communication.Tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommandReceivedEventObject;
import Communication.CommunicationException;
import Communication.ICommandListener;
import Communication.QuickCommandReceivedEventObject;
import Example.Main;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpPacketManagerTest
{
    private final BlockingQueue<CommandReceivedEventObject> __Commands = new LinkedBlockingQueue<>();
    private final BlockingQueue<CommandReceivedEventObject> __InformationRequests = new LinkedBlockingQueue<>();
    /**
     * Controls how many quick commands the listener takes. At the default of 0 it takes none.
     */
    private final AtomicInteger __QuickCommandsLeft = new AtomicInteger();
    private final CommandPacketAdapter __Adapter = new CommandPacketAdapter();
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    private final ICommandListener __Listener = new ICommandListener()
    {
        @Override
        public void CommandReceived(CommandReceivedEventObject eventObject)
        {
            __Commands.add(eventObject);
        }

        @Override
        public void InformationRequestReceived(CommandReceivedEventObject eventObject)
        {
            __InformationRequests.add(eventObject);
        }

        @Override
        public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject)
        {
            // getAndDecrement returns the old value. Starting from 1, the first call sees 1 and
            // returns true, leaving 0; the next sees 0 and returns false, leaving -1.
            return __QuickCommandsLeft.getAndDecrement() > 0;
        }

        // These three predicates route replies by name: GPIO, NOTE and RESERVE each pick a socket
        // of their own, whatever port Send is given.
        @Override
        public boolean IsGPIOCommand(String commandName)
        {
            return commandName.equals("GPIO");
        }

        @Override
        public boolean IsNotifyCommand(String commandName)
        {
            return commandName.equals("NOTE");
        }

        @Override
        public boolean IsReserveCommand(String commandName)
        {
            return commandName.equals("RESERVE");
        }

        @Override
        public void ConnectionEstablished()
        {
        }
    };

    @Before
    public void Start() throws Exception
    {
        TcpPacketManager.Instance().Start(__Listener);
        // Waiting for every port to listen keeps the first Connect from racing the manager's
        // start.
        Loopback.AwaitListening();
    }

    @After
    public void Stop() throws Exception
    {
        TcpPacketManager.Instance().Stop();
    }

    /**
     * Each command is built with indices 0 and no exception flag, serialized with the same adapter
     * and formatter the server uses, then framed.
     */
    private void SendCommand(Socket client, String name, Object... parameters) throws Exception
    {
        CommandPacket packet = new CommandPacket(name, 0, 0, 0, false, parameters);
        client.getOutputStream().write(Main.Frame(__Formatter.Serialize(__Adapter.TransformToDataPacket(packet))));
    }

    private CommandPacket ReadCommand(Socket client) throws Exception
    {
        return __Adapter.TransformToCommandPacket(__Formatter.Deserialize(Main.ReadFrame(client.getInputStream())));
    }

    @Test
    public void CommandReachesListenerAndReplyComesBackWithBlock() throws Exception
    {
        try (Socket client = Loopback.Connect(4441))
        {
            SendCommand(client, "ID", "drive", 5);

            CommandReceivedEventObject eventObject = __Commands.poll(5, TimeUnit.SECONDS);
            assertEquals(4441, eventObject.Port());
            assertEquals("ID", eventObject.Packet().CommandName());
            assertArrayEquals(new Object[] { "drive", 5 }, eventObject.Packet().Parameters());
            // LastCommand holds the name of the most recently received command, here "ID".
            assertEquals("ID", TcpPacketManager.Instance().LastCommand());

            CopyBuffer block = CopyBufferManager.Instance().Allocate(32);
            block.ByteBuffer().put(new byte[] { 7, 8 });
            block.SetDataSize(2);
            // This Send overload takes a block; the reply frame must hold the serialized packet
            // followed by the block's two data bytes, and still decode.
            TcpPacketManager.Instance().Send(new CommandPacket("ID", 0, 0, 0, false, new Object[] { "done" }), 4441, block);

            byte[] reply = Main.ReadFrame(client.getInputStream());
            CommandPacket packet = __Adapter.TransformToCommandPacket(__Formatter.Deserialize(reply));
            assertEquals(Arrays.asList("ID", "done"), Arrays.asList(packet.CommandName(), packet.Parameters()[0]));
            assertArrayEquals(new byte[] { 7, 8 }, Arrays.copyOfRange(reply, reply.length - 2, reply.length));
            // Getting the same block back from Allocate(32) shows the manager freed it after
            // sending.
            assertSame(block, CopyBufferManager.Instance().Allocate(32));
        }
    }

    @Test
    public void InformationRequestReachesItsHandler() throws Exception
    {
        try (Socket client = Loopback.Connect(4888))
        {
            SendCommand(client, "GSI");

            assertEquals("GSI", __InformationRequests.poll(5, TimeUnit.SECONDS).Packet().CommandName());
        }
    }

    private void AssertReplyArrives(Socket client, String name, int port) throws Exception
    {
        TcpPacketManager.Instance().Send(new CommandPacket(name, 0, 0, 0, false, new Object[0]), port);

        assertEquals(name, ReadCommand(client).CommandName());
    }

    @Test
    public void ReplyGoesOnSocketItsNameOrPortPlaces() throws Exception
    {
        // The sockets sit on ports 4333, 4666, 4777 and 4555, which the test pairs with GPIO,
        // reserve, notify and large replies.
        try (Socket gpio = Loopback.Connect(4333); Socket reserve = Loopback.Connect(4666);
                Socket notify = Loopback.Connect(4777); Socket large = Loopback.Connect(4555))
        {
            // Each client first sends a command, and the test waits for it to arrive, so the
            // manager has a live client on every port before replying.
            for (Socket client : new Socket[] { gpio, reserve, notify, large })
            {
                SendCommand(client, "HELLO");
                __Commands.poll(5, TimeUnit.SECONDS);
            }

            // GPIO, RESERVE and NOTE are all sent to port 4442 yet arrive on the 4333, 4666 and
            // 4777 sockets. LARGE matches no predicate, so it follows its port, 4555.
            AssertReplyArrives(gpio, "GPIO", 4442);
            AssertReplyArrives(reserve, "RESERVE", 4442);
            AssertReplyArrives(notify, "NOTE", 4442);
            AssertReplyArrives(large, "LARGE", 4555);
        }
    }

    @Test
    public void QuickCommandGoesNoFurther() throws Exception
    {
        // With the counter at 1, QUICK is taken by QuickCommandReceived and never queued. SLOW
        // then gets false and reaches CommandReceived, so it is the first command polled.
        __QuickCommandsLeft.set(1);
        try (Socket client = Loopback.Connect(4443))
        {
            SendCommand(client, "QUICK");
            SendCommand(client, "SLOW");

            assertEquals("SLOW", __Commands.poll(5, TimeUnit.SECONDS).Packet().CommandName());
        }
    }

    @Test
    public void StoppedPortsRefuseWithClientsConnected() throws Exception
    {
        // One client sits on a pool port and one on the notify port, so Stop must close both kinds
        // while their connections are open.
        try (Socket poolClient = Loopback.Connect(4444); Socket notifyClient = Loopback.Connect(4777))
        {
            SendCommand(poolClient, "A");
            SendCommand(notifyClient, "B");
            // Both commands are awaited, so both connections are active before Stop.
            __Commands.poll(5, TimeUnit.SECONDS);
            __Commands.poll(5, TimeUnit.SECONDS);

            TcpPacketManager.Instance().Stop();

            Loopback.AssertAllRefuse();
        }
    }

    @Test
    public void StoppedPortsRefuseWithNoClient() throws Exception
    {
        // With no client connected, Stop must still leave every port refusing.
        TcpPacketManager.Instance().Stop();

        Loopback.AssertAllRefuse();
    }
}
