/*
 * Runs in one of two modes chosen by the first argument. "server" starts TcpPacketManager with
 * EchoListener, which prints each command and sends a copy back on the port it arrived on, with
 * the exception flag cleared. "send" builds a CommandPacket from string parameters and encodes it
 * with its own CommandPacketAdapter and BinaryDataFormatter. It wraps the bytes in the six-byte
 * frame and prints the single reply it reads back. Frame and ReadFrame do the framing on this side
 * of the connection.
 */
package Example;

import Common.AtolaLogger;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommandReceivedEventObject;
import Communication.CommunicationException;
import Communication.ICommandListener;
import Communication.QuickCommandReceivedEventObject;
import Communication.Tcp.TcpPacketManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * The example: "server" plays the device's command handlers and answers each command with its own
 * name and parameters; "send" plays the network client and sends one command.
 */
public class Main
{
    private static final String USAGE = "usage: server | send HOST PORT NAME [PARAMETER...]";

    private static class EchoListener implements ICommandListener
    {
        @Override
        public void CommandReceived(CommandReceivedEventObject eventObject)
        {
            Echo(eventObject);
        }

        @Override
        public void InformationRequestReceived(CommandReceivedEventObject eventObject)
        {
            Echo(eventObject);
        }

        private void Echo(CommandReceivedEventObject eventObject)
        {
            CommandPacket packet = eventObject.Packet();
            System.out.println("Received on " + eventObject.Port() + ": " + Describe(packet));
            try
            {
                // The reply keeps the indices and parameters but sets isException to false.
                // Passing the incoming port lets TcpPacketManager.Send choose the socket, and
                // because this listener's Is*Command methods all return false, only the port
                // decides the route.
                TcpPacketManager.Instance().Send(new CommandPacket(packet.CommandName(), packet.ControllerIndex(),
                        packet.ChannelIndex(), packet.DeviceIndex(), false, packet.Parameters()), eventObject.Port());
            }
            catch (CommunicationException e)
            {
                AtolaLogger.WriteError(e);
            }
        }

        @Override
        public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject)
        {
            // Returning false makes TcpPacketManager decode every packet and pass it on.
            return false;
        }

        @Override
        public boolean IsGPIOCommand(String commandName)
        {
            return false;
        }

        @Override
        public boolean IsNotifyCommand(String commandName)
        {
            return false;
        }

        @Override
        public boolean IsReserveCommand(String commandName)
        {
            return false;
        }

        @Override
        public void ConnectionEstablished()
        {
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Missing arguments fall through to the usage message instead of throwing.
        String mode = args.length > 0 ? args[0] : "";
        if (mode.equals("server"))
        {
            TcpPacketManager.Instance().Start(new EchoListener());
        }
        else if (mode.equals("send") && args.length >= 4)
        {
            // Parameters after NAME travel as Strings, so "send localhost 9000 Ping a b" sends
            // Ping with ["a", "b"]. A non-numeric PORT throws NumberFormatException out of main.
            Send(args[1], Integer.parseInt(args[2]), args[3], Arrays.copyOfRange(args, 4, args.length));
        }
        else
        {
            System.out.println(USAGE);
        }
    }

    private static String Describe(CommandPacket packet)
    {
        return packet.CommandName() + " " + Arrays.toString(packet.Parameters());
    }

    private static void Send(String host, int port, String name, Object[] parameters)
            throws IOException, CommunicationException
    {
        CommandPacketAdapter adapter = new CommandPacketAdapter();
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        // Controller, channel and device indices are fixed at 0 here.
        byte[] data = formatter.Serialize(adapter.TransformToDataPacket(new CommandPacket(name, 0, 0, 0, false, parameters)));

        try (Socket socket = new Socket(host, port))
        {
            // Writes one framed packet, then blocks until one framed reply arrives;
            // try-with-resources closes the socket afterwards.
            socket.getOutputStream().write(Frame(data));
            CommandPacket reply = adapter.TransformToCommandPacket(formatter.Deserialize(ReadFrame(socket.getInputStream())));
            System.out.println("Reply: " + Describe(reply));
        }
    }

    /**
     * The data behind the 6-byte header that the gateway reads: A0, the length as 3 bytes low
     * first, D0, F0.
     */
    public static byte[] Frame(byte[] data)
    {
        byte[] packet = new byte[6 + data.length];
        packet[0] = (byte) 0xA0;
        // Only the low 24 bits of the length fit, so data must stay under 16777216 bytes. For
        // example, a length of 300 is written as 2C 01 00.
        packet[1] = (byte) data.length;
        packet[2] = (byte) (data.length >> 8);
        packet[3] = (byte) (data.length >> 16);
        packet[4] = (byte) 0xD0;
        packet[5] = (byte) 0xF0;
        System.arraycopy(data, 0, packet, 6, data.length);
        return packet;
    }

    /**
     * Reads one framed packet and returns its data.
     */
    public static byte[] ReadFrame(InputStream inputStream) throws IOException
    {
        DataInputStream in = new DataInputStream(inputStream);
        byte[] header = new byte[6];
        in.readFully(header);
        // Only the three fixed marker bytes are checked; the length bytes between them are taken
        // as they are.
        if (header[0] != (byte) 0xA0 || header[4] != (byte) 0xD0 || header[5] != (byte) 0xF0)
        {
            throw new IOException("Not a packet header");
        }
        // Rebuilds the 24-bit length, masking each byte with 0xFF to undo sign extension: 2C 01 00
        // gives 300.
        byte[] data = new byte[(header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16];
        // readFully blocks until every data byte arrives, or throws EOFException if the stream
        // ends first.
        in.readFully(data);
        return data;
    }
}
