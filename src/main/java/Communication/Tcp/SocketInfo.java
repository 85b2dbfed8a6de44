/*
 * Holds the state of one port: its socket, its streams and write channel, its header and data byte
 * buffers, and a formatter with its serializer. The port number is fixed when the object is built.
 * The other fields except the socket start as null until their setters run. Every setter rejects
 * null, so once a field is set it can be replaced but never cleared. The class does no I/O itself.
 */
package Communication.Tcp;

import Communication.BinaryDataFormatter;
import Communication.IQuickCommandSerializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.WritableByteChannel;

public class SocketInfo {

    /**
     * This is the key that SocketPool.GetSocketInfo searches by. No setter exists, so it never
     * changes.
     */
    private int __Port;
    private Socket __Socket;
    private InputStream __InputStream;
    private OutputStream __OutputStream;
    private WritableByteChannel __WritableByteChannel;
    /**
     * The getters return the stored arrays themselves, so every caller writes into the same
     * buffer.
     */
    private byte[] __DataBuffer;
    private byte[] __HeaderBuffer;
    /**
     * SocketPool.InitFormatters sets these two fields together, and the serializer is built from
     * this formatter.
     */
    private BinaryDataFormatter __Formatter;
    private IQuickCommandSerializer __Serializer;

    /**
     * The port is not range-checked, but the socket is required.
     */
    public SocketInfo(int port, Socket socket) {
        if (socket == null){
            throw new IllegalArgumentException("socket");
        }
        
        __Port = port;   
        __Socket = socket;
    }

    public byte[] HeaderBuffer() {
        return __HeaderBuffer;
    }

    public void SetHeaderBuffer(byte[] headerBuffer) {
        if (headerBuffer == null){
            throw new IllegalArgumentException("headerBuffer");
        }        
        
        __HeaderBuffer = headerBuffer;
    }

    public byte[] DataBuffer() {
        return __DataBuffer;
    }

    public void SetDataBuffer(byte[] dataBuffer) {
        if (dataBuffer == null){
            throw new IllegalArgumentException("dataBuffer");
        }          
        
        __DataBuffer = dataBuffer;
    }

    public int Port() {
        return __Port;
    }

    public Socket Socket() {
        return __Socket;
    }

    /**
     * Swapping the socket leaves the stored streams and channel in place until their own setters
     * are called.
     */
    public void SetSocket(Socket socket) {
        if (socket == null){
            throw new IllegalArgumentException("socket");
        }   
        
        __Socket = socket;
    }

    public InputStream InputStream() {
        return __InputStream;
    }

    public void SetInputStream(InputStream inputStream) {
        if (inputStream == null){
            throw new IllegalArgumentException("inputStream");
        }           
        
        __InputStream = inputStream;
    }
    public OutputStream OutputStream() {
        return __OutputStream;
    }
    public void SetOutputStream(OutputStream outputStream) {
        if (outputStream == null){
            throw new IllegalArgumentException("outputStream");
        }           
        
        __OutputStream = outputStream;
    }

    public WritableByteChannel WritableByteChannel() {
        return __WritableByteChannel;
    }

    public void SetWritableByteChannel(WritableByteChannel writableByteChannel) {
        if (writableByteChannel == null){
            throw new IllegalArgumentException("writableByteChannel");
        }           
        
        __WritableByteChannel = writableByteChannel;
    }

    public BinaryDataFormatter GetFormatter() {
        return __Formatter;
    }

    public void SetFormatter(BinaryDataFormatter formatter) {
        if (formatter == null){
            throw new IllegalArgumentException("formatter");
        }           
        
        __Formatter = formatter;
    }

    public IQuickCommandSerializer GetSerializer() {
        return __Serializer;
    }

    public void SetSerializer(IQuickCommandSerializer serializer) {
        
        if (serializer == null){
            throw new IllegalArgumentException("serializer");
        }          
        
        __Serializer = serializer;
    }
}
