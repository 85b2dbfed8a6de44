package Communication.Tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The client side of the tests: connects to a gateway's port on this machine, frames packets the
 * way the gateway reads them, and reads the packets it sends.
 */
final class Loopback
{
    static final int[] PORTS = { 4333, 4440, 4441, 4442, 4443, 4444, 4445, 4446, 4447, 4555, 4666, 4777, 4888 };

    /**
     * Waits until every port is in the LISTEN state, read from the kernel's tables so that no
     * client is accepted.
     */
    static void AwaitListening() throws IOException, InterruptedException
    {
        for (int attempt = 0; attempt < 100; attempt++)
        {
            String table = Files.readString(Paths.get("/proc/net/tcp")) + Files.readString(Paths.get("/proc/net/tcp6"));
            boolean listening = true;
            for (int port : PORTS)
            {
                listening &= table.matches(String.format("(?s).*:%04X [0-9A-F]+:0000 0A .*", port));
            }
            if (listening)
            {
                return;
            }
            Thread.sleep(50);
        }
        fail("the ports do not listen");
    }

    /**
     * Waits first: a closed listening socket lingers until the thread blocked in its accept wakes,
     * and a port that wrongly listens again does so by then.
     */
    static void AssertAllRefuse() throws IOException, InterruptedException
    {
        Thread.sleep(500);
        for (int port : PORTS)
        {
            try (Socket client = new Socket("localhost", port))
            {
                fail("port " + port + " accepts a client");
            }
            catch (ConnectException expected)
            {
            }
        }
    }

    static Socket Connect(int port) throws IOException, InterruptedException
    {
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                return new Socket("localhost", port);
            }
            catch (ConnectException e)
            {
                if (attempt == 100)
                {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    static byte[] Frame(byte[] data)
    {
        byte[] packet = new byte[6 + data.length];
        packet[0] = (byte) 0xA0;
        packet[1] = (byte) data.length;
        packet[2] = (byte) (data.length >> 8);
        packet[3] = (byte) (data.length >> 16);
        packet[4] = (byte) 0xD0;
        packet[5] = (byte) 0xF0;
        System.arraycopy(data, 0, packet, 6, data.length);
        return packet;
    }

    static byte[] ReadFrame(InputStream inputStream) throws IOException
    {
        DataInputStream in = new DataInputStream(inputStream);
        byte[] header = new byte[6];
        in.readFully(header);
        assertArrayEquals(new byte[] { (byte) 0xA0, (byte) 0xD0, (byte) 0xF0 },
                new byte[] { header[0], header[4], header[5] });
        byte[] data = new byte[(header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16];
        in.readFully(data);
        return data;
    }
}
