package Communication.Tcp;

import static org.junit.Assert.assertArrayEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;

/**
 * The client side of the tests: connects to a gateway's port on this machine, frames packets the
 * way the gateway reads them, and reads the packets it sends.
 */
final class Loopback
{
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
