package Communication.Tcp;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The client side of the tests: connects to a gateway's ports on this machine and checks whether
 * they listen. Packets are framed and read with the example client's Frame and ReadFrame.
 */
final class Loopback
{
    /**
     * Ports 4440 to 4447 are the pool ports. Each of the others serves one kind of traffic.
     */
    static final int[] PORTS = { 4333, 4440, 4441, 4442, 4443, 4444, 4445, 4446, 4447, 4555, 4666, 4777, 4888 };

    /**
     * Waits until every port is in the LISTEN state, read from the kernel's tables so that no
     * client is accepted.
     */
    static void AwaitListening() throws IOException, InterruptedException
    {
        // 100 tries 50 ms apart allow about 5 seconds before failing.
        for (int attempt = 0; attempt < 100; attempt++)
        {
            String table = Files.readString(Paths.get("/proc/net/tcp")) + Files.readString(Paths.get("/proc/net/tcp6"));
            boolean listening = true;
            for (int port : PORTS)
            {
                // The local port is four uppercase hex digits after ':', for example 4440 is 1158.
                // Remote port 0000 with state 0A marks LISTEN, and (?s) lets .* span the whole
                // table.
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
        // Refused connects are retried 50 ms apart, and the 101st refusal is rethrown.
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                Socket client = new Socket("localhost", port);
                // The 5 second read timeout keeps a missing reply from hanging the test.
                client.setSoTimeout(5000);
                return client;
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
}
