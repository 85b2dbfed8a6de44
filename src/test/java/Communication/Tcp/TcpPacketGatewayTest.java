/*
 * Runs a single TcpPacketGateway, started once for the class, against loopback clients. Its
 * listener only queues each received event, and the tests poll that queue. The tests check
 * framing, stray bytes, port flags, sending with a linked buffer, and reuse of a port after its
 * client leaves.
 */
package Communication.Tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Example.Main;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own (see the pom), which frees the ports when it ends.
 */
public class TcpPacketGatewayTest
{
    /**
     * Static, because it is filled by the gateway's listener and read by every test instance.
     */
    private static final BlockingQueue<DataReceivedEventObject> __Received = new LinkedBlockingQueue<>();
    /**
     * Never stopped here. Every test shares this gateway and so depends on the one Listen call in
     * Listen.
     */
    private static TcpPacketGateway __Gateway;

    @BeforeClass
    public static void Listen() throws Exception
    {
        __Gateway = new TcpPacketGateway(new IDataListener()
        {
            @Override
            public void DataRecieved(DataReceivedEventObject eventObject)
            {
                __Received.add(eventObject);
            }

            @Override
            public void ConnectionEstablished()
            {
            }
        });
        __Gateway.Listen();
    }

    /**
     * The payload is framed with Main.Frame and the test waits up to 5 s for the event. Comparing
     * against the unframed payload shows the gateway strips the framing before the listener sees
     * the data.
     */
    private static DataReceivedEventObject SendAndReceive(Socket client, byte[] data) throws Exception
    {
        client.getOutputStream().write(Main.Frame(data));
        DataReceivedEventObject eventObject = __Received.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(data, eventObject.Data());
        return eventObject;
    }

    @Test
    public void PacketOnPoolPortReachesListenerPastStrayBytes() throws Exception
    {
        try (Socket client = Loopback.Connect(4441))
        {
            // Three bytes that are not a frame go ahead of the real packet; the gateway must skip
            // them and still deliver {7, 8, 9}.
            client.getOutputStream().write(new byte[] { 1, 2, 3 });
            DataReceivedEventObject eventObject = SendAndReceive(client, new byte[] { 7, 8, 9 });

            assertEquals(4441, eventObject.Port());
            assertFalse(eventObject.IsInformationRequest());
        }
    }

    @Test
    public void PacketOnInformationPortIsFlagged() throws Exception
    {
        try (Socket client = Loopback.Connect(4888))
        {
            // Only port 4888 is expected to set this flag; pool port 4441 above leaves it false.
            assertTrue(SendAndReceive(client, new byte[] { 1 }).IsInformationRequest());
        }
    }

    @Test
    public void SentDataArrivesFramedAndLinkedBufferIsFreed() throws Exception
    {
        try (Socket client = Loopback.Connect(4442))
        {
            // Receiving one packet first makes sure the gateway has this client on 4442 before it
            // sends to that port.
            SendAndReceive(client, new byte[] { 1 });

            __Gateway.Send(new byte[] { 4, 5 }, 4442);
            assertArrayEquals(new byte[] { 4, 5 }, Main.ReadFrame(client.getInputStream()));

            // Add takes bytes from offset 1, two of them, giving {1, 2}; the linked buffer adds
            // {3, 4, 5}. One frame must then carry {1, 2, 3, 4, 5}.
            ByteArrayList list = new ByteArrayList(1, false);
            list.Add(new byte[] { 0, 1, 2 }, 1, 2);
            CopyBuffer block = CopyBufferManager.Instance().Allocate(16);
            block.ByteBuffer().put(new byte[] { 3, 4, 5 });
            block.SetDataSize(3);
            list.SetLinkedBuffer(block);

            __Gateway.Send(list, 4442);
            assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Main.ReadFrame(client.getInputStream()));
            // The next Allocate(16) returning the same block shows the gateway gave the linked
            // buffer back to the manager after sending it.
            assertSame(block, CopyBufferManager.Instance().Allocate(16));
        }
        // the client has left: sending to it fails instead of seeming to succeed
        assertThrows(TcpCommunicationException.class, () ->
        {
            // Up to 100 sends, 50 ms apart, for about 5 s in all. The first writes to a closed
            // peer can still succeed in the OS buffer, so it takes repeated tries before the
            // failure shows.
            for (int i = 0; i < 100; i++)
            {
                __Gateway.Send(new byte[] { 6 }, 4442);
                Thread.sleep(50);
            }
        });
    }

    @Test
    public void PortAcceptsNewClientAfterClientCloses() throws Exception
    {
        try (Socket client = Loopback.Connect(4443))
        {
            SendAndReceive(client, new byte[] { 1 });
        }
        // A second connection to the same port must be accepted and its packet still tagged with
        // 4443.
        try (Socket client = Loopback.Connect(4443))
        {
            assertEquals(4443, SendAndReceive(client, new byte[] { 2 }).Port());
        }
    }
}
