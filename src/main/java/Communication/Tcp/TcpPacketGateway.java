/*
 * Carries framed packets between this process and remote clients over several TCP ports, each
 * served by a ClientDataExchanger thread that accepts one client at a time, reads packets and
 * passes them to the IDataListener. Each packet starts with a 6-byte header: a start signature
 * byte, a 24-bit little-endian payload length and two end signature bytes. Listen starts the
 * pooled listeners through SocketPool, then one thread per fixed port; a connected thread
 * publishes its socket, streams and buffers into gateway fields or a SocketInfo for the send
 * methods. Sends lock the target socket; Stop and ShutdownSockets use the gateway's lock.
 */
package Communication.Tcp;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.Helper;

import Communication.DataReceivedEventObject;
import Communication.IDataListener;
import Communication.IPacketGateway;

import com.google.common.base.Function;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import static Communication.CommunicationConstants.DEFAULT_GPIO_PORT;
import static Communication.CommunicationConstants.DEFAULT_INFORMATION_PORT;
import static Communication.CommunicationConstants.DEFAULT_LARGE_PORT;
import static Communication.CommunicationConstants.DEFAULT_NOTIFY_PORT;
import static Communication.CommunicationConstants.DEFAULT_RESERVE_PORT;

/**
 * Most state below is written by the exchanger threads when a client connects and read by
 * whichever thread calls a send method, so a send on a port only works after that port has
 * accepted a client.
 */
public class TcpPacketGateway implements IPacketGateway
{
    /** 2 MB */
    private static final int MAX_BUFFER_SIZE                    = 2098152;
    /**
     * Data buffer size for the notify, GPIO and information connections and the starting capacity
     * of the GPIO cache; the reserve, large and pooled connections use MAX_BUFFER_SIZE instead,
     * which also caps each write in SendBytes.
     */
    private static final int DEFAULT_BUFFER_SIZE                = 1024 * 8;
    
    /**
     * Header layout: byte 0 is HEADER_SIGNATURE_START, bytes 1 to 3 hold the payload length low
     * byte first, bytes 4 and 5 are the two end signatures; FillHeader writes it and ReceiveHeader
     * with GetPacketLength reads it back.
     */
    private static final byte HEADER_SIZE                       = 6;
    private static final byte HEADER_SIGNATURE_START            = -96;
    private static final byte HEADER_SIGNATURE_END_1            = -48;
    private static final byte HEADER_SIGNATURE_END_2            = -16;
    
    // network layer ports
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private int                 __GPIOPort;
    /**
     * Set from CommunicationConstants in the constructor; InitializeSocket, FinalizeSocket and the
     * Send overloads compare a port against these fields to decide which set of socket fields it
     * belongs to.
     */
    private int                 __ReservePort;
    private int                 __LargePort;
    private int                 __NotifyPort;
    private int                 __InformationPort;
    
    // port listeners
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private ClientDataExchanger __ReserveThread;
    /**
     * One exchanger per fixed port, created and started by Listen and ended by Stop through
     * StopClientThread.
     */
    private ClientDataExchanger __LargeThread;
    private ClientDataExchanger __NotifyThread;
    private ClientDataExchanger __GPIOThread;
    private ClientDataExchanger __InformationThread;
    
    // output byte channels
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private WritableByteChannel __LargeByteChannel;
    /**
     * Each channel wraps the BufferedOutputStream of the same connection, so bytes written through
     * the channel and through the stream land in one buffer and leave on the same flush.
     */
    private WritableByteChannel __ReserveByteChannel;
    private WritableByteChannel __NotifyByteChannel;
    private WritableByteChannel __GPIOByteChannel;
    private WritableByteChannel __SendReceiveByteChannel;
    private WritableByteChannel __InformationByteChannel;
    
    // socket instances
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Socket              __SendReceiveSocket;
    private Socket              __ReserveSocket;
    private Socket              __LargeSocket;
    private Socket              __NotifySocket;
    private Socket              __GPIOSocket;
    private Socket              __InformationSocket;
    
    private byte[]              __SendReceiveBuffer;
    private byte[]              __SendReceiveHeader;
    
    /**
     * Receive buffer and 6-byte header array of each fixed connection, published by
     * InitializeSocket; the send methods pass the header array to SendInternal, which fills it
     * with FillHeader.
     */
    private byte[]              __ReserveBuffer;
    private byte[]              __ReserveHeader;
    
    private byte[]              __LargeBuffer;
    private byte[]              __LargeHeader;
    
    private byte[]              __NotifyBuffer;
    private byte[]              __NotifyHeader;
    
    private byte[]              __GPIOHeader;
    private byte[]              __GPIOBuffer;
    private byte[]              __InformationBuffer;
    private byte[]              __InformationHeader;
    
    /**
     * Used by ReceiveData for GPIO packets only; it is cleared before each packet and read out
     * with ToArray, whereas every other connection gets a fresh list per packet.
     */
    private ByteArrayList       __GPIOCache;
    
    // send/receive transmission streams
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    private OutputStream        __SendReceiveOutputStream;
    /**
     * Each holds the BufferedOutputStream of its connection; written bytes reach the socket only
     * when flushed, which both SendData overloads do in their finally blocks.
     */
    private OutputStream        __ReserveOutputStream;
    private OutputStream        __LargeOutputStream;
    private OutputStream        __NotifyOutputStream;
    private OutputStream        __GPIOOutputStream;
    private OutputStream        __InformationOutputStream;
    
    /**
     * Read by the owning exchanger thread; ReceiveData compares its stream with __GPIOInputStream
     * to tell whether it runs on the GPIO thread.
     */
    private InputStream         __SendReceiveInputStream;
    private InputStream         __ReserveInputStream;
    private InputStream         __LargeInputStream;
    private InputStream         __NotifyInputStream;
    private InputStream         __GPIOInputStream;
    private InputStream         __InformationInputStream;
    
    /**
     * Checked when a read times out: if true it is cleared and that connection's streams are
     * closed; InitializeSocket resets it to false whenever the notify port connects.
     */
    private boolean             __AnswerOnPingExpected;
    
    /**
     * Maps each accepted socket to its port so RecieveDataFromClient can tag received packets with
     * the port; entries are added in InitializeSocket and removed in FinalizeSocket.
     */
    private ConcurrentHashMap<Socket, Integer> __SocketToPortMap;
    
    /**
     * Receives ConnectionEstablished from run and DataRecieved for each nonempty packet;
     * RecieveDataFromClient skips dispatch when it is null.
     */
    private IDataListener       __DataListener;
    /**
     * Serializes the multi-line log writes of LogListeningSocket and LogSocketException so entries
     * from different exchanger threads stay together; being final, it is assigned in both
     * constructors.
     */
    private final Object        __LogLock;
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected class ClientDataExchanger extends Thread
    {
        private static final int PINGER_PERIOD = 30000;            // 30 seconds
        /**
         * Port this exchanger listens on; it selects which gateway fields InitializeSocket fills,
         * or the SocketPool entry for a port that is not one of the fixed ones.
         */
        private int             __Port;
        
        private ServerSocket    __ServerSocket;
        private Socket          __Socket;
        
        private BufferedOutputStream __OutputStream;
        private WritableByteChannel __OutputByteChannel;
        private InputStream     __InputStream;
        
        /**
         * Set by StopListening from another thread; run tests it only between packets and between
         * listening rounds, so a thread blocked in accept or read sees it only after that call
         * returns, which is why StopClientThread also stops the thread.
         */
        private boolean         __StopListening;
        /**
         * Per-connection receive buffer and header array, allocated anew on each connection in
         * InitializeSocket and passed to RecieveDataFromClient.
         */
        private byte []         __DataBuffer;
        private byte []         __HeaderBuffer;
        
        /**
         * The socket argument is stored, but InitializeSocket replaces it with the accepted
         * socket.
         */
        public ClientDataExchanger(int port, Socket socket)
        {
            super("ClientDataExchanger: " + port);
            
            __Port = port;
            __Socket = socket;
        }
        
        /**
         * Opens a server socket on __Port, blocks until one client connects, then wires that
         * connection's streams, channel and buffers into the gateway fields for its port or into
         * the pooled SocketInfo. Returns with __Socket null when accepting fails, and run then
         * starts another round.
         */
        private void InitializeSocket() throws IOException
        {
            // A new server socket is needed each round because ListenInternal closes it once a
            // client is accepted or accepting fails.
            __ServerSocket = new ServerSocket(__Port);
            // Hints that bandwidth matters most, latency next and connection time least; the JDK
            // may ignore these preferences.
            __ServerSocket.setPerformancePreferences(0, 1, 2);
            // Set on the listening socket so accepted sockets start with the larger receive
            // buffer.
            __ServerSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
            
            __Socket = ListenInternal(__ServerSocket);
            if (__Socket == null)
            {
                return;
            }
            
            // Output goes through a BufferedOutputStream and the channel wraps that same buffered
            // stream, so every send has to end with a flush to reach the client.
            __InputStream = __Socket.getInputStream();
            __OutputStream = new BufferedOutputStream(__Socket.getOutputStream());
            __OutputByteChannel = Channels.newChannel(__OutputStream);
            
            // A fresh header array per connection; once published below, the send methods fill the
            // same array for outgoing headers.
            __HeaderBuffer = new byte[HEADER_SIZE];
            
            // add socket to map, if needed
            if (__SocketToPortMap.containsKey(__Socket))
                __SocketToPortMap.remove(__Socket);

            // Registers the socket under its port for tagging received packets; any earlier entry
            // for the same socket is dropped first.
            __SocketToPortMap.put(__Socket, __Port);
            
            // assign and init this socket
            if (__Port == __ReservePort)
            {
                // Reserve and large connections get a MAX_BUFFER_SIZE receive buffer, twice that
                // as send buffer, and a MAX_BUFFER_SIZE data buffer for reading payload portions.
                __ReserveSocket = __Socket;
                
                // increase buffer size
                __ReserveSocket.setSendBufferSize(MAX_BUFFER_SIZE * 2);
                __ReserveSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
                
                __ReserveInputStream = __InputStream;
                __ReserveOutputStream = __OutputStream;
                __ReserveByteChannel = __OutputByteChannel;
                __DataBuffer = new byte[MAX_BUFFER_SIZE];
                __ReserveBuffer = __DataBuffer;
                __ReserveHeader = __HeaderBuffer;
            }
            else if (__Port == __LargePort)
            {
                __LargeSocket = __Socket;
                
                // increase buffer size
                __LargeSocket.setSendBufferSize(MAX_BUFFER_SIZE * 2);
                __LargeSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
                
                __LargeInputStream = __InputStream;
                __LargeOutputStream = __OutputStream;
                __LargeByteChannel = __OutputByteChannel;
                __DataBuffer = new byte[MAX_BUFFER_SIZE];
                __LargeBuffer = __DataBuffer;
                __LargeHeader = __HeaderBuffer;
            }
            else if (__Port == __NotifyPort)
            {
                // Notify, GPIO and information connections keep default socket buffer sizes and
                // read in DEFAULT_BUFFER_SIZE portions; connecting the notify port also clears any
                // pending ping expectation.
                __NotifySocket = __Socket;
                __NotifyInputStream = __InputStream;
                __NotifyOutputStream = __OutputStream;
                __NotifyByteChannel = __OutputByteChannel;
                __DataBuffer = new byte[DEFAULT_BUFFER_SIZE];
                __NotifyBuffer = __DataBuffer;
                __NotifyHeader = __HeaderBuffer;
                __AnswerOnPingExpected = false;
            }
            else if (__Port == __GPIOPort)
            {
                __GPIOSocket = __Socket;
                __GPIOInputStream = __InputStream;
                __GPIOOutputStream = __OutputStream;
                __GPIOByteChannel = __OutputByteChannel;
                __DataBuffer = new byte[DEFAULT_BUFFER_SIZE];
                __GPIOBuffer = __DataBuffer;
                __GPIOHeader = __HeaderBuffer;
            }
            else if (__Port == __InformationPort)
            {
                __InformationSocket = __Socket;
                __InformationInputStream = __InputStream;
                __InformationOutputStream = __OutputStream;
                __InformationByteChannel = __OutputByteChannel;
                __DataBuffer = new byte[DEFAULT_BUFFER_SIZE];
                __InformationBuffer = __DataBuffer;
                __InformationHeader = __HeaderBuffer;
            }
            else
            {
                // Any other port must have been registered in SocketPool beforehand; otherwise the
                // InvalidObjectException leaves InitializeSocket, is logged by run and ends this
                // exchanger thread.
                SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(__Port); 
                if (socketInfo == null)
                {
                    throw new InvalidObjectException("socketInfo cannot be null");
                }
                
                // The SocketInfo receives the same kind of socket, streams, channel and buffers
                // the fixed fields would, so Send with a SocketInfo can write to this client once
                // this runs.
                socketInfo.SetSocket(__Socket);
                
                // increase buffer size
                socketInfo.Socket().setSendBufferSize(MAX_BUFFER_SIZE * 2);
                socketInfo.Socket().setReceiveBufferSize(MAX_BUFFER_SIZE);
                
                socketInfo.SetInputStream(__InputStream);
                socketInfo.SetOutputStream(__OutputStream);
                socketInfo.SetWritableByteChannel(__OutputByteChannel);
                
                __DataBuffer = new byte[MAX_BUFFER_SIZE];
                socketInfo.SetDataBuffer(__DataBuffer);
                socketInfo.SetHeaderBuffer(__HeaderBuffer);
            }
        }
                
        /**
         * Closes the connection and the server socket, drops the socket from the port map and
         * resets what senders read: a pooled port gets a new unconnected Socket in its SocketInfo,
         * and the reserve, large and notify fields are set to null. The SocketPool check comes
         * first, so a pooled entry for the port wins over the fixed fields.
         */
        private void FinalizeSocket() throws IOException
        {
            // shutdownSocket
            ShutdownSocket(__Socket);
            
            // Closing the server socket also ends an accept still blocked on it with a
            // SocketException.
            __ServerSocket.close();
            
            if (__Socket != null && __SocketToPortMap.containsKey(__Socket))
                __SocketToPortMap.remove(__Socket);
            
            SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(__Port); 
            if (socketInfo != null)
            {
                socketInfo.SetSocket(new Socket());
            }
            else if (__Port == __ReservePort)
            {
                __ReserveSocket =  null;
                __ReserveInputStream = null;
                __ReserveOutputStream = null;
            }
            else if (__Port == __LargePort)
            {
                __LargeSocket =  null;
                __LargeInputStream = null;
                __LargeOutputStream = null;
            }
            else  if (__Port == __NotifyPort)
            {
                __NotifySocket =  null;
                __NotifyInputStream = null;
                __NotifyOutputStream = null;
            }
        }
        
        /**
         * Only sets the flag; the loops in run check it at their next iteration.
         */
        private void StopListening()
        {
            __StopListening = true;
        }
        
        /**
         * Listens, serves one client until it disconnects or a stop is requested, then, if the
         * client disconnected and no stop was requested, starts a fresh listening round. Any
         * exception that reaches this method is logged and ends the thread.
         */
        @Override
        public void run()
        {
            try
            {
                boolean isSocketConnected;
                
                do
                {
                    // Explicitly call GC before accepting a new connection
                    System.gc();
                    
                    // Blocks in accept until a client connects or accepting fails.
                    InitializeSocket();
                    isSocketConnected = __Socket != null;
                    
                    // IsConnected needs the GPIO and notify sockets and SocketPool to report
                    // connected, so ConnectionEstablished fires only from an exchanger that
                    // connects while all of those are up.
                    if (IsConnected())
                    {
                        __DataListener.ConnectionEstablished();
                    }
                    
                    while (__StopListening == false && isSocketConnected == true)
                    {
                        // Returns false once the connection is lost or, on the GPIO socket, on a
                        // read timeout; other failures are logged and reading continues.
                        isSocketConnected = RecieveDataFromClient(__Socket, __InputStream, __OutputStream, __HeaderBuffer, __DataBuffer);                       
                    }
                    
                    // Reached both when the connection was lost and when a stop was requested, so
                    // the accepted socket is closed either way.
                    if (__Socket != null)
                    {
                        // locked as StopClientThread and ShutdownSocket are, so that Thread.stop
                        // never lands halfway through the close and Stop never meets a half-closed socket
                        synchronized (TcpPacketGateway.this)
                        {
                            __Socket.close();
                        }
                    }
                    
                } while (isSocketConnected == false && __StopListening == false);
            }
            catch (Exception ex)
            {
                // This also catches the InvalidObjectException for an unregistered port and
                // IOExceptions from opening the server socket, after which the thread ends without
                // listening again.
                AtolaLogger.WriteError(ex);
            }
        }
    }
    
    /**
     * Only stores the listener and the fixed ports; no socket is opened until Listen is called.
     */
    public TcpPacketGateway(IDataListener dataListener)
    {
        // assign
        __DataListener = dataListener;
        
        // init port constants
        __GPIOPort = DEFAULT_GPIO_PORT;
        __ReservePort = DEFAULT_RESERVE_PORT;
        __LargePort = DEFAULT_LARGE_PORT;
        __NotifyPort = DEFAULT_NOTIFY_PORT;
        __InformationPort = DEFAULT_INFORMATION_PORT;
        
        // init sockets cache hash map
        __SocketToPortMap = new ConcurrentHashMap<Socket, Integer>();
        // Starts at DEFAULT_BUFFER_SIZE capacity and is cleared per packet in ReceiveData.
        __GPIOCache = new ByteArrayList(DEFAULT_BUFFER_SIZE, false);
        __LogLock = new Object();
    }
    

    
    /**
     * Leaves the ports at zero and the listener, socket map and GPIO cache null; only the log lock
     * is set.
     */
    private TcpPacketGateway()
    {
        super();
        __LogLock = new Object();
    }
    
    /**
     * Half-closes input and output before closing, with close in finally so the socket is closed
     * even if a shutdown call throws; null, closed or never connected sockets are left as they
     * are. Synchronized on the gateway, the same lock run takes around its own close.
     */
    private synchronized void ShutdownSocket(Socket socket) throws IOException
    {
        if (socket == null || socket.isClosed() || !socket.isConnected())
        {
            return;
        }
        
        try
        {
            socket.shutdownInput();
            socket.shutdownOutput();
        }
        finally
        {
            socket.close();
        }
    }
    
    /**
     * Rejects lengths whose top byte is set, that is 16,777,216 or more and any negative value,
     * since only three length bytes exist. For 300 (0x12C) it writes 0x2C, 0x01, 0x00 into bytes 1
     * to 3.
     */
    private void FillHeader(int dataLength, byte[] headerBuffer)
    {
        if ((0xFF & (dataLength >> 24)) > 0)
        {
            throw new UnsupportedOperationException("Too large TCP packet length: " + dataLength);
        }
        
        headerBuffer[0] = HEADER_SIGNATURE_START;
        headerBuffer[1] = (byte)(0xFF & dataLength);
        headerBuffer[2] = (byte)(0xFF & dataLength >> 8);
        headerBuffer[3] = (byte)(0xFF & dataLength >> 16);
        headerBuffer[4] = HEADER_SIGNATURE_END_1;
        headerBuffer[5] = HEADER_SIGNATURE_END_2;
    }
    
    /**
     * The length counts the list's own bytes plus any linked CopyBuffer, since SendData sends both
     * back to back after this header.
     */
    private void FillHeader(ByteArrayList data, byte[] headerBuffer)
    {
        int dataSize = data.Size();
        if (data.LinkedBuffer() != null)
        {
            dataSize += data.LinkedBuffer().DataSize();
        }
        FillHeader(dataSize, headerBuffer);
    }
    
    /*
     * Splits the received bytes in case they contain more than one packet.
     */
    private void ParseMultiplePackets(int packetLength, byte[] headerBuffer, byte[] bytes, ArrayList<byte[]> parsedPackets)
            throws TcpCommunicationException
    {
        // packetLength is the first packet's length when already known, or negative when a header
        // must first be read from bytes at index; after each packet it is set to -1 so the next
        // round reads the next header. A header ending exactly at the end of bytes stops parsing
        // without adding a packet, and an ArrayIndexOutOfBoundsException from a copy past the end
        // is logged instead of thrown.
        int index = 0;
        try
        {
            byte[] onePacket = null;
            do
            {
                if (packetLength < 0)
                {
                    System.arraycopy(bytes, index, headerBuffer, 0, headerBuffer.length);
                    index += headerBuffer.length;
                    ValidateHeaderByte(headerBuffer, 0);
                    ValidateHeaderByte(headerBuffer, 4);
                    ValidateHeaderByte(headerBuffer, 5);
                    if (index == bytes.length)
                    {
                        return;
                    }
                    else if (index > bytes.length)
                    {
                        throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
                    }
                }

                // Example: 10 payload bytes, then a 6-byte header, then 4 more bytes: index goes
                // to 10, to 16 after the header, then to 20, and the loop ends with two packets.
                packetLength = GetPacketLength(headerBuffer);
                onePacket = new byte[packetLength];
                System.arraycopy(bytes, index, onePacket, 0, onePacket.length);
                index += onePacket.length;
                if (index > bytes.length)
                {
                    throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
                }

                parsedPackets.add(onePacket);
                packetLength = -1;
            }
            while (index < bytes.length);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            AtolaLogger.WriteCritical(e);
        }
    }
    
    /**
     * Fills the connection's header array from data.length and writes it into the buffered stream;
     * the flush in SendData sends it out together with the payload.
     */
    private void SendHeader(OutputStream outputStream, byte[] headerBuffer, byte[] data) throws IOException
    {
        if (outputStream == null)
        {
            throw new IllegalArgumentException("outputStream");
        }
        
        FillHeader(data.length, headerBuffer);
                // write header to stream
        try
        {
            outputStream.write(headerBuffer);
        }
        catch (IOException iOException)
        {
            AtolaLogger.WriteCritical(iOException);
            throw iOException;
        }
    }
    
    /**
     * Same as the array overload, but the length also counts the linked buffer of the list.
     */
    private void SendHeader(OutputStream outputStream, byte[] headerBuffer, ByteArrayList data) throws IOException
    {
        if (outputStream == null)
        {
            throw new IllegalArgumentException("outputStream");
        }
        
        FillHeader(data, headerBuffer);
                // write header to stream
        try
        {
            outputStream.write(headerBuffer);
        }
        catch (IOException iOException)
        {
            AtolaLogger.WriteCritical(iOException);
            throw iOException;
        }
    }
    
    /**
     * Reads one byte at a time and lets ValidateHeaderByte choose the next index, so a wrong
     * signature byte restarts at index 0 and bytes are skipped until a full valid header has
     * arrived. Example: a stray byte before the start signature leaves the index at 0, and the
     * next byte is tried as byte 0.
     */
    private int ReceiveHeader(InputStream inputStream, byte[] headerBuffer) throws IOException
    {
        if (inputStream == null)
        {
            throw new IllegalArgumentException("inputStream");
        }
        
        int bufferIndex = 0;
        
        while (bufferIndex < HEADER_SIZE)
        {
            int readBytes = inputStream.read(headerBuffer, bufferIndex, 1);
            // read returns -1 at end of stream, meaning the client closed the connection; the
            // IOException makes RecieveDataFromClient return false.
            if (readBytes <= 0)
            {
                throw new IOException("Connection with client was lost");
            }
            
            bufferIndex = ValidateHeaderByte(headerBuffer, bufferIndex);
        }
        
        return GetPacketLength(headerBuffer);
    }
    
    /**
     * Reassembles the 24-bit little-endian length from bytes 1 to 3; masking with 0xFF stops
     * signed bytes from sign-extending, so 0x2C, 0x01, 0x00 gives 300.
     */
    private int GetPacketLength(byte[] bytes)
    {
        // Convert signed values to unsigned and copy into buffer
        return (bytes[1] & 0xFF) | ((bytes[2] & 0xFF) << 8) | ((bytes[3] & 0xFF) << 16);
    }
    
    /**
     * Returns the next index to fill: bufferIndex + 1 when the byte is acceptable, 0 when a
     * signature byte does not match; the length bytes at 1 to 3 are always accepted, and indexes
     * outside 0 to 5 throw.
     */
    private int ValidateHeaderByte(byte[] headerBuffer, int bufferIndex)
    {
        byte readByte = headerBuffer[bufferIndex];
        switch (bufferIndex)
        {
            case 0:
            {
                // check signature start
                if (readByte != HEADER_SIGNATURE_START)
                {
                    return 0;
                }
                break;
            }
            case 4:
            {
                // check signature end 1
                if (readByte != HEADER_SIGNATURE_END_1)
                {
                    return 0;
                }
                break;
            }
            case 5:
            {
                // check signature end 2
                if (readByte != HEADER_SIGNATURE_END_2)
                {
                    return 0;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            {
                // nothing to validate here
                break;
            }
            default:
            {
                throw new UnsupportedOperationException("ValidateReadByte: bufferIndex = " + bufferIndex);
            }
        }
        
        return bufferIndex + 1;
    }
    
    /**
     * Writes dataSize bytes from the start of bytesToSend in chunks of at most MAX_BUFFER_SIZE;
     * 5,000,000 bytes go out as 2,098,152, 2,098,152 and 803,696. With dataSize 0 the do-while
     * makes one zero-length write.
     */
    private void SendBytes(int dataSize, OutputStream outputStream, byte[] bytesToSend) throws IOException
    {
        // write data in portions of at most MAX_BUFFER_SIZE bytes
        int sentBytes = 0;
        do
        {
            int bytesCount = dataSize - sentBytes;
            int size = bytesCount > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bytesCount;
            outputStream.write(bytesToSend, sentBytes, size);
            sentBytes += size;
        }
        while (sentBytes < dataSize);
    }
    
    /**
     * Flushes in finally so the buffered header and payload are pushed out even when a write
     * throws.
     */
    private void SendData(OutputStream outputStream, byte[] data) throws TcpCommunicationException, IOException
    {
        try
        {
            SendBytes(data.length, outputStream, data);
        }
        finally
        {
            outputStream.flush();
        }
    }
    
    /**
     * Sends the list's own bytes through the stream, then the linked CopyBuffer's contents through
     * byteChannel, which wraps the same buffered stream, so both follow the header in order. The
     * linked buffer is given back to CopyBufferManager in finally whether or not sending
     * succeeded, so callers must not use it after sending.
     */
    private void SendData(OutputStream outputStream, WritableByteChannel byteChannel, ByteArrayList data)
            throws TcpCommunicationException, IOException
    {
        CopyBuffer linkedBuffer = data.LinkedBuffer();
        try
        {
            // A fixed list keeps its bytes in FixedCache, otherwise in Array; only the first Size
            // bytes are sent.
            byte[] bytesToSend = data.IsFixed() ? data.FixedCache() : data.Array();
            int dataSize = data.Size();
            
            // send data
            SendBytes(dataSize, outputStream, bytesToSend);
            
            // send linked buffer data (if any)
            if (linkedBuffer == null)
            {
                return;
            }
            
            ByteBuffer byteBuffer = linkedBuffer.ByteBuffer();
            if (byteBuffer != null)
            {
                // Locks the ByteBuffer so other code synchronizing on it cannot move its position
                // or limit during the write.
                synchronized (byteBuffer)
                {
                    // set position
                    byteBuffer.position(0);
                    
                    // setup exact limit
                    int originalCapacity = byteBuffer.capacity();
                    // Limit set to DataSize so only the valid bytes are written, not the whole
                    // capacity.
                    byteBuffer.limit(linkedBuffer.DataSize());
                    
                    // write entire data buffer
                    do
                    {
                        // A channel write may take fewer bytes than remain, so it repeats until
                        // the buffer is drained.
                        byteChannel.write(byteBuffer);
                    }
                    while (byteBuffer.hasRemaining());
                    
                    // restore original capacity
                    byteBuffer.limit(originalCapacity);
                    // Position back to 0 with the full limit, the same state the buffer was set up
                    // from before writing.
                    byteBuffer.rewind();
                }
            }
            
        }
        catch (UnsupportedOperationException e)
        {
            // An UnsupportedOperationException here is logged and not rethrown, so SendInternal
            // treats the send as finished.
            AtolaLogger.WriteCritical(e);
        }
        finally
        {
            outputStream.flush();
            if (linkedBuffer != null)
            {
                CopyBufferManager.Instance().Free(linkedBuffer);
            }
        }
    }
    
    /**
     * Logged before the blocking accept, under __LogLock.
     */
    private void LogListeningSocket(ServerSocket serverSocket)
    {
        synchronized (__LogLock)
        {
            AtolaLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
        }
        
    }
    
    /**
     * Logs the local port, the packet manager's last command and the exception as one group under
     * __LogLock; a null socket logs the port as null.
     */
    private void LogSocketException(Socket socket, Exception e)
    {
        synchronized (__LogLock)
        {
            AtolaLogger.WriteInfo("Port: " + (socket == null ? null : socket.getLocalPort()));
            AtolaLogger.WriteInfo("Last command: " + TcpPacketManager.Instance().LastCommand());
            AtolaLogger.WriteError(e);
        }
    }
    
    /**
     * Reads exactly packetLength payload bytes after a header, in portions no larger than
     * dataBuffer, and returns them as one or more packets. A negative length, which arrives when
     * reading the header failed, throws at once; a short read, from end of stream or a logged
     * IOException, throws TcpCommunicationException.
     */
    private ArrayList<byte[]> ReceiveData(InputStream inputStream,
                                            int packetLength,
                                            byte[] headerBuffer,
                                            byte[] dataBuffer)
            throws TcpCommunicationException
    {
        
        if (inputStream == null)
        {
            throw new IllegalArgumentException("inputStream");
        }

        if (packetLength < 0)
        {
            throw new TcpCommunicationException("Invalid packet length: " + packetLength);
        }

        // Stream identity tells whether this is the GPIO thread, the only caller that reuses
        // __GPIOCache.
        boolean isGPIOThread = inputStream.equals(__GPIOInputStream);
        /*
         * This code is executed from multiple threads; only the GPIO thread reuses the cached list
         */
        ByteArrayList allBytes;
        if (isGPIOThread)
        {
            __GPIOCache.Clear();
            allBytes = __GPIOCache;
        }
        else
        {
            allBytes = new ByteArrayList(packetLength, false);
        }
        
        ArrayList<byte[]> result = new ArrayList<byte[]>(1);
        
        // read and assign data
        int remainedBytes;
        int nextBytesRead;
        int bytesRead = 0;
        try
        {
            // Example: packetLength 20,000 with an 8,192-byte buffer asks for 8,192, 8,192 and
            // then 3,616 bytes; read may return fewer, and the loop then asks for the rest.
            do
            {
                // determine remained number of bytes and read it one portion
                remainedBytes = Math.min(dataBuffer.length, packetLength - bytesRead);
                            
                // read in buffer from stream
                nextBytesRead = inputStream.read(dataBuffer, 0, remainedBytes);
                
                // end of stream reached
                if (nextBytesRead < 0)
                    break;
                
                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            }
            while (bytesRead < packetLength);
        }
        catch (IOException e)
        {
            // Only logged; the length check below then reports the incomplete packet.
            AtolaLogger.WriteError(e);
        }
        
        // bind received packet
        if (bytesRead != packetLength)
        {
            throw new TcpCommunicationException("bytesRead != packetLengths:" + bytesRead);
        }
               
        // GPIO data is taken out with ToArray, other lists hand back their Array;
        // ParseMultiplePackets runs when the array is longer than packetLength.
        byte[] bytes = isGPIOThread? allBytes.ToArray() : allBytes.Array();
        if (bytes.length > packetLength)
        {
            ParseMultiplePackets(packetLength, headerBuffer, bytes, result);
        }
        else
        {
            result.add(bytes); 
        }
        
        return result;
    }
    
    /**
     * Blocks in accept, sets socket options on the new client and logs it; returns null if accept
     * throws, with the exception logged. The server socket is closed in finally every time, so
     * each listening round accepts at most one client.
     */
    private Socket ListenInternal(ServerSocket serverSocket)
            throws IOException
    {
        
        Socket socket = null;
        try
        {
            // listen to this port...
            LogListeningSocket(serverSocket);
            
            // wait for server connection
            socket = serverSocket.accept();
            
            AtolaLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());
            
            // Flush output stream just after connection
            socket.getOutputStream().flush();
            
            // setup socket options
            SetSocketOptions(socket);
            
            // log the client connection
            AtolaLogger.WriteInfo(" Client '" + socket.getInetAddress().toString() + "' connected to port " + socket.getLocalPort());
        }
        catch (SocketException e)
        {
            LogSocketException(socket, e);
        }
        catch (Exception e)
        {
            LogSocketException(socket, e);
        }
        finally
        {
            serverSocket.close();
        }
        
        return socket;
    }
    
    /**
     * Logs the prefix, local port, byte count and at most the first 40 bytes as signed decimals.
     */
    private void Dump(String prefix, Socket socket, byte[] bytes, int byteLength)
    {
        StringBuilder sb = new StringBuilder(prefix + " " + socket.getLocalPort() + ": (" + byteLength + ") ");
        int size = Math.min(40, byteLength);
        for (int i = 0; i < size; i++)
        {
            // append data
            sb.append(bytes[i]);
            sb.append(" ");
        }
        
        AtolaLogger.Write(sb.toString());
    }
    
    /**
     * Without a linked buffer it dumps the list's bytes as the array overload does. With one, the
     * count covers both parts; up to 40 leading bytes come from FixedCache while i is below Size
     * and from the linked ByteBuffer at i minus Size after that, and a linked buffer over 40 bytes
     * adds an ellipsis and its last 10 bytes, indices 90 to 99 for 100 bytes.
     */
    private void Dump(String prefix, Socket socket, ByteArrayList bytes)
    {
        if (bytes.LinkedBuffer() == null)
        {
            Dump(prefix, socket, bytes.IsFixed() ? bytes.FixedCache() : bytes.Array(), bytes.Size());
            return;
        }

        int linkedBufferSize = bytes.LinkedBuffer().DataSize();
        int totalSize = bytes.Size() + linkedBufferSize;
        StringBuilder sb = new StringBuilder(prefix + " " + socket.getLocalPort() + ": (" + totalSize + ") ");
        int size = Math.min(40, linkedBufferSize);
        
        for (int i = 0; i < size; i++) 
        {
            // append data
            if (bytes.IsFixed() && bytes.Size() > i)
            {
                sb.append(bytes.FixedCache()[i]);
            }
            else 
            {
                sb.append(bytes.LinkedBuffer().ByteBuffer().get(i - bytes.Size()));
            }
            sb.append(" ");
        }
        
        if (linkedBufferSize > 40)
        {
            sb.append(" ... ");
            for (int i = linkedBufferSize - 10; i < linkedBufferSize; ++i) 
            {
                // append data
                sb.append(bytes.LinkedBuffer().ByteBuffer().get(i));
                sb.append(" ");
            }
        }
        
        AtolaLogger.Write(sb.toString());
    }
    
    /**
     * Reads one header and its payload and hands each nonempty packet to the listener. Returns
     * false when the connection counts as lost, which ends the read loop in run; returns true
     * otherwise, even when the payload could not be read or dispatched, since those errors are
     * only logged.
     */
    private boolean RecieveDataFromClient(Socket socket,
                                            InputStream inputStream,
                                            OutputStream outputStream,
                                            byte[] headerBuffer,
                                            byte[] dataBuffer)
            throws IOException, TcpCommunicationException
    {
        // Stays -1 when the header read fails without returning, so ReceiveData then throws and
        // that is logged below.
        int packetLength = -1;
        
        try
        {
            if (outputStream == null)
            {
                throw new IllegalArgumentException("outputStream");
            }
            
            if (inputStream == null)
            {
                throw new IllegalArgumentException("inputStream");
            }
            
            if (socket == null)
            {
                throw new IllegalArgumentException("socket");
            }
            
            packetLength = ReceiveHeader(inputStream, headerBuffer);
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException is an IOException, so it is caught first to get this
            // handling. When a ping answer was pending, both streams are closed, which closes the
            // socket so the next header read fails and the connection is dropped.
            if (__AnswerOnPingExpected)
            {
                __AnswerOnPingExpected = false;
                // close socket
                try
                {
                    outputStream.close();
                    inputStream.close();
                }
                catch (IOException ex)
                {
                    AtolaLogger.WriteWarning(ex);
                }
            }
            
            LogSocketException(socket, e);
            // Only the GPIO socket treats a timeout as lost; other sockets fall through with
            // packetLength -1 and their loop keeps running.
            if (socket == __GPIOSocket)
            {
                return false;
            }
        }
        catch (SocketException e)
        {
            // Socket errors and other IOExceptions, including the end of stream reported by
            // ReceiveHeader, mean the connection is gone.
            LogSocketException(socket, e);
            return false;
        }
        catch (IOException e)
        {
            LogSocketException(socket, e);
            return false;
        }
        catch (ThreadDeath e)
        {
            // ThreadDeath comes from Thread.stop in StopClientThread; it is logged here and not
            // rethrown.
            AtolaLogger.WriteInfo("Port: " + socket.getLocalPort());
            AtolaLogger.WriteInfo(e.getMessage());
        }
        catch (Exception e)
        {
            LogSocketException(socket, e);
            
            // report communication exception or continue execution
        }
        
        try
        {
            DataReceivedEventObject eventObject;
                        
            ArrayList<byte[]> bytePackets = ReceiveData(inputStream, packetLength, headerBuffer, dataBuffer);
            for (int i = 0; i < bytePackets.size(); i++)
            {
                byte[] byteData = bytePackets.get(i);
                // Empty packets are dropped; each other packet goes out with the port mapped to
                // this socket and is flagged as an information request when it came from the
                // information socket.
                if (byteData.length > 0 && __DataListener != null)
                {
                    boolean isInformationRequest = socket == __InformationSocket; 
                    eventObject = new DataReceivedEventObject(this, byteData, __SocketToPortMap.get(socket), isInformationRequest);
                    
                    __DataListener.DataRecieved(eventObject);
                }
            }
        }
        catch (Exception e)
        {
            AtolaLogger.WriteError(e);
        }
        
        return true;
    }
    
    /**
     * Writes header and payload while holding the socket's monitor so concurrent sends on one
     * connection do not interleave their bytes. On IOException the large and notify sockets retry
     * every 100 ms for up to 150 attempts; any other socket, or the last attempt, throws
     * TcpCommunicationException. The socket must be set, that is its port connected, since locking
     * on null throws NullPointerException.
     */
    private void SendInternal(Socket socket, OutputStream outputStream, byte[] headerBuffer, byte[] data) throws TcpCommunicationException
    {
        for (int i = 0; i < 150; i++) // repeat up to 15 sec if IOException is thrown
        {
            try
            {
                synchronized (socket)
                {
                    SendHeader(outputStream, headerBuffer, data);
                    SendData(outputStream, data);
                }
                break;
            }
            catch (IOException e)
            {
                AtolaLogger.WriteError(e);
                // Example: a large-socket failure on attempt 0 sleeps 100 ms and retries; a
                // failure on attempt 149 skips the retry and throws, about 15 seconds after the
                // first.
                if (i < 149 && (socket.equals(__LargeSocket) || socket.equals(__NotifySocket)))
                {
                    Helper.ThreadSleep(100L);
                    continue;
                }
                throw new TcpCommunicationException(e.toString());
            }
        }
    }
    
    /**
     * Same locking and retry as the array overload, for a ByteArrayList whose linked buffer goes
     * out through byteChannel.
     */
    private void SendInternal(Socket socket,
                                OutputStream outputStream,
                                WritableByteChannel byteChannel,
                                byte[] headerBuffer,
                                ByteArrayList data)
            throws TcpCommunicationException
    {
        for (int i = 0; i < 150; i++) // repeat up to 15 sec if IOException is thrown
        {
            try
            {
                synchronized (socket)
                {
                    SendHeader(outputStream, headerBuffer, data);
                    SendData(outputStream, byteChannel, data);
                }
                break;
            }
            catch (IOException e)
            {
                AtolaLogger.WriteError(e);
                if (i < 149 && (socket.equals(__LargeSocket) || socket.equals(__NotifySocket)))
                {
                    Helper.ThreadSleep(100L);
                    continue;
                }
                throw new TcpCommunicationException(e.toString());
            }
        }
    }
    
    /**
     * Synchronized on the gateway like ShutdownSocket and the close in run. Sets the stop flag,
     * forces a blocked thread out with Thread.stop unless the caller is that thread, then closes
     * its sockets with FinalizeSocket on the calling thread; a null thread is ignored.
     */
    private synchronized void StopClientThread(ClientDataExchanger thread) throws InterruptedException, IOException
    {
        if (thread != null)
        {
            // stop thread
            thread.StopListening();
            
            // stop listener thread (just in case)
            if (Thread.currentThread() != thread)
            {
                thread.stop();
            }
            
            // finalize socket
            thread.FinalizeSocket();
        }
    }
    
    /**
     * @param socket
     * @throws SocketException
     */
    private void SetSocketOptions(Socket socket) throws SocketException
    {
        // Disables Nagle's algorithm so small writes such as headers go out without waiting to be
        // coalesced.
        socket.setTcpNoDelay(true);
        // Connection time 0, latency and bandwidth 2 each; a hint the JDK may ignore.
        socket.setPerformancePreferences(0, 2, 2);
    }
    
    /*
     * Shuts down the pooled sockets and the own sockets.
     */
    void ShutdownSockets() throws IOException
    {
        // shutdown sockets of sockets manager
        SocketPool.Instance().ForEachSocket(new Function<Socket, Void>()
        {
            @Override
            public Void apply(Socket f)
            {
                // Each pooled socket is shut down on its own and its IOException only logged, so
                // one failure does not skip the rest; errors on the fixed sockets below propagate
                // to the caller.
                try
                {
                    ShutdownSocket(f);
                }
                catch (IOException e)
                {
                    AtolaLogger.Write(e);
                }
                return null;
            }
        });
        ShutdownSocket(__NotifySocket);
        ShutdownSocket(__GPIOSocket);
        ShutdownSocket(__LargeSocket);
        ShutdownSocket(__ReserveSocket);
        ShutdownSocket(__InformationSocket);
    }
    
    /**
     * Stops pooled exchangers first, each with errors logged, then the notify, GPIO, information,
     * large and reserve exchangers; an exception from one of these fixed ones ends the sequence
     * and reaches the caller.
     */
    void Stop() throws InterruptedException, IOException
    {
        SocketPool.Instance().ForEachThread(new Function<ClientDataExchanger, Void>()
        {
            @Override
            public Void apply(ClientDataExchanger f)
            {
                try
                {
                    StopClientThread(f);
                }
                catch (InterruptedException | IOException e)
                {
                    AtolaLogger.Write(e);
                }
                return null;
            }
        });
        StopClientThread(__NotifyThread);
        
        StopClientThread(__GPIOThread);
        StopClientThread(__InformationThread);
        
        StopClientThread(__LargeThread);
        StopClientThread(__ReserveThread);
    }
    
    /**
     * @param data byte[]
     * @param portNumber int
     * @exception TcpCommunicationException
     */
    void Send(byte[] data, int portNumber) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        // Pooled ports are looked up first; otherwise only the reserve, GPIO and information ports
        // are routed, and any other port number is ignored without error, so large and notify data
        // go through SendLarge and Notify.
        SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(portNumber);
        if (socketInfo != null)
        {
            Send(data, socketInfo);
        }
        else if (portNumber == __ReservePort)
        {
            SendReserve(data);
        }
        else if (portNumber == __GPIOPort)
        {
            SendToGPIO(data);
        }
        else if (portNumber == __InformationPort)
        {
            SendInformation(data);
        }
    }
    
    /**
     * @param data byte[]
     * @param socketInfo SocketInfo
     * @exception TcpCommunicationException
     */
    void Send(byte[] data, SocketInfo socketInfo) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        if (socketInfo == null)
        {
            throw new IllegalArgumentException("socketInfo");
        }
        
        // Uses the stream and header array InitializeSocket stored in the SocketInfo when its port
        // connected.
        SendInternal(socketInfo.Socket(), socketInfo.OutputStream(), socketInfo.HeaderBuffer(), data);
    }
    
    /**
     * @param data byte[]
     * @exception TcpCommunicationException
     */
    void SendReserve(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        // The reserve fields are null until the reserve exchanger accepts a client and again after
        // FinalizeSocket.
        SendInternal(__ReserveSocket,
                        __ReserveOutputStream,
                        __ReserveHeader,
                        data);
    }
    
    /**
     * @param data ByteArrayList
     * @param portNumber int
     * @exception TcpCommunicationException
     */
    void Send(ByteArrayList data, int portNumber) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        // Same routing as the byte array overload.
        SocketInfo socketInfo = SocketPool.Instance().GetSocketInfo(portNumber);
        if (socketInfo != null)
        {
            Send(data, socketInfo);
        }
        else if (portNumber == __ReservePort)
        {
            SendReserve(data);
        }
        else if (portNumber == __GPIOPort)
        {
            SendToGPIO(data);
        }
        else if (portNumber == __InformationPort)
        {
            SendInformation(data);
        }
    }
    
    /**
     * @param data ByteArrayList
     * @param socketInfo SocketInfo
     */
    void Send(ByteArrayList data, SocketInfo socketInfo) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        if (socketInfo == null)
        {
            throw new IllegalArgumentException("socketInfo");
        }
        
        // The channel lets a linked CopyBuffer follow the list's bytes; that buffer is freed once
        // sent.
        SendInternal(socketInfo.Socket(),
                        socketInfo.OutputStream(),
                        socketInfo.WritableByteChannel(),
                        socketInfo.HeaderBuffer(),
                        data);
    }
    
    /**
     * @param data ByteArrayList
     * @exception TcpCommunicationException
     */
    void SendReserve(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        SendInternal(__ReserveSocket,
                        __ReserveOutputStream,
                        __ReserveByteChannel,
                        __ReserveHeader,
                        data);
    }
    
    /**
     * @param data byte[]
     * @exception TcpCommunicationException
     */
    void SendLarge(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        // Large sends retry on IOException for up to 150 attempts in SendInternal.
        SendInternal(__LargeSocket,
                        __LargeOutputStream,
                        __LargeHeader,
                        data);
    }
    
    /**
     * @param data ByteArrayList
     * @exception TcpCommunicationException
     */
    void SendLarge(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        SendInternal(__LargeSocket,
                        __LargeOutputStream,
                        __LargeByteChannel,
                        __LargeHeader,
                        data);
    }
    
    /**
     * @param data byte[]
     * @exception TcpCommunicationException
     */
    void SendToGPIO(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        // GPIO sends throw on the first IOException, with no retry.
        SendInternal(__GPIOSocket,
                        __GPIOOutputStream,
                        __GPIOHeader,
                        data);
    }
    
    /**
     * @param data ByteArrayList
     * @exception TcpCommunicationException
     */
    void SendToGPIO(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        SendInternal(__GPIOSocket,
                        __GPIOOutputStream,
                        __GPIOByteChannel,
                        __GPIOHeader,
                        data);
    }
    
    /**
     * @param data byte[]
     * @exception TcpCommunicationException
     */
    void Notify(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        // Notify sends retry on IOException like large sends.
        SendInternal(__NotifySocket,
                     __NotifyOutputStream,
                     __NotifyHeader,
                     data);
    }
    
    void SendInformation(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        // Information sends have no retry and need the information port connected.
        SendInternal(__InformationSocket,
                     __InformationOutputStream,
                     __InformationHeader,
                     data);
    }
    
    void SendInformation(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        SendInternal(__InformationSocket,
                        __InformationOutputStream,
                        __InformationByteChannel,
                        __InformationHeader,
                        data);
    }
    
    final String GetIP()
    {
        // Local address the GPIO connection was accepted on; requires the GPIO socket to be set,
        // unlike GetRemoteIP.
        return __GPIOSocket.getLocalAddress().getHostAddress();
    }
    
    final String GetRemoteIP()
    {
        // Empty string when not connected, otherwise the GPIO client's address.
        return IsConnected()
                ? __GPIOSocket.getInetAddress().getHostAddress()
                : "";
    }
    
    public boolean IsConnected()
    {
        // Socket.isConnected stays true after a socket is closed, so this tells whether the GPIO
        // and notify sockets are set and have connected, together with what SocketPool reports.
        return __GPIOSocket != null && __NotifySocket != null && __GPIOSocket.isConnected()
               && SocketPool.Instance().IsConnected() && __NotifySocket.isConnected();
    }

    /**
     * Non-daemon, so the JVM keeps running while listeners are alive; the thread is returned
     * unstarted.
     */
    public ClientDataExchanger CreateListeningThread(int port, Socket socket, int priority)
    {
        // create listener
        ClientDataExchanger sendReceiveThread = new ClientDataExchanger(port, socket);
        sendReceiveThread.setDaemon(false);
        sendReceiveThread.setPriority(priority);
        
        return sendReceiveThread;
    }
    
    /**
     * @exception TcpCommunicationException
     * @exception IOException
     */
    public void Listen() throws TcpCommunicationException, IOException
    {
        // listen for connections on different sockets and ports
        SocketPool.Instance().Listen(this);
        
        // Pooled listeners start first through SocketPool, then one exchanger per fixed port; the
        // socket fields passed here are replaced once each thread accepts a client.
        __ReserveThread =  CreateListeningThread(__ReservePort, __ReserveSocket, Thread.NORM_PRIORITY);
        __ReserveThread.start();
 
        __LargeThread = CreateListeningThread(__LargePort, __LargeSocket, Thread.NORM_PRIORITY);
        __LargeThread.start();
 
        __NotifyThread = CreateListeningThread(__NotifyPort, __NotifySocket, Thread.NORM_PRIORITY);
        __NotifyThread.start();
        
        // GPIO and information exchangers run at lower priority than the reserve, large and notify
        // ones.
        __GPIOThread = CreateListeningThread(__GPIOPort, __GPIOSocket, Thread.NORM_PRIORITY - 2);
        __GPIOThread.start();
        
        __InformationThread = CreateListeningThread(__InformationPort, __InformationSocket, Thread.NORM_PRIORITY - 4);
        __InformationThread.start();
    }
    
    public boolean IsReservePort(int portNumber)
    {
        return __ReservePort == portNumber;
    }
}
