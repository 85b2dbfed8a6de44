/*
 * Keeps a fixed set of eight SocketInfo entries on consecutive ports starting at
 * DEFAULT_SOCKET_POOL_PORT, each with a new, unconnected Socket. Instance() returns one shared
 * pool, created on first use under a lock, although the public constructor also allows other
 * pools. Listen asks the gateway for a ClientDataExchanger thread per socket, starts it and
 * records it, and ForEachThread and ForEachSocket apply callbacks over the recorded threads and
 * the sockets. InitFormatters must run before GetSerializer or GetFormatter can return anything
 * but null.
 */
package Communication.Tcp;

import Communication.BinaryDataFormatter;
import Communication.IQuickCommandSerializer;
import Communication.Tcp.TcpPacketGateway.ClientDataExchanger;

import com.google.common.base.Function;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import static Communication.CommunicationConstants.DEFAULT_SOCKET_POOL_PORT;

public class SocketPool {
    /**
     * Sets the number of pool entries and is also passed to CreateListeningThread as its last
     * argument.
     */
    private static final int SOCKET_COUNT = 8;
    private static SocketPool __Instance;
    private static final Object __InstanceLocker = new Object();
    private final ArrayList<SocketInfo> __Sockets;
    /**
     * Filled only by Listen, so ForEachThread visits nothing before Listen is called.
     */
    private final HashMap<SocketInfo, ClientDataExchanger> __SocketToThreadMap;

    public static final SocketPool Instance() {
        // The null check runs again inside the lock, so two threads that race past the first check
        // still create only one pool.
        if (__Instance == null) {
            synchronized (__InstanceLocker) {
                if (__Instance == null) {
                    __Instance = new SocketPool();
                }
            }
        }
        return __Instance;
    }

    private final Object __Locker = new Object();

    public SocketPool() {
       __Sockets = new ArrayList<>(SOCKET_COUNT);

        for (int i = 0; i < SOCKET_COUNT; i++) {
            // Ports run from 4440 for i = 0 to 4447 for i = 7.
            __Sockets.add(new SocketInfo(DEFAULT_SOCKET_POOL_PORT + i, new Socket()));
        }

        __SocketToThreadMap = new HashMap<>(SOCKET_COUNT);
    }

    /**
     * Linear search over the entries. A port outside the pool, such as 4448, gives null.
     */
    public SocketInfo GetSocketInfo(int port) {
        for (SocketInfo socketInfo : __Sockets) {
            if (socketInfo.Port() == port) {
                return socketInfo;
            }
        }

        return null;
    }

    public void Listen(TcpPacketGateway gateway) {
        
        if (gateway ==  null){
            throw new IllegalArgumentException("gateway");
        }                

        for (SocketInfo socketInfo : __Sockets) {
            ClientDataExchanger sendReceiveThread = gateway.CreateListeningThread(socketInfo.Port(),  socketInfo.Socket(), SOCKET_COUNT);
            sendReceiveThread.start();
            __SocketToThreadMap.put(socketInfo, sendReceiveThread);
        }
    }
    
    /**
     * True only if every socket reports connected. Socket.isConnected stays true after a connected
     * socket is closed.
     */
    public boolean IsConnected(){
        
        for(SocketInfo socketInfo : __Sockets){
            if (!socketInfo.Socket().isConnected()){
                return false;
            }
        }
        
        return true;
        
    }

    /**
     * The callback's return value is ignored, so callers can return null.
     */
    public void ForEachThread(Function<ClientDataExchanger, Void> function) {
        
        if (function == null){
            throw new IllegalArgumentException("function");
        }             
        
        for (ClientDataExchanger thread : __SocketToThreadMap.values()) {
            function.apply(thread);
        }
    }

    public void ForEachSocket(Function<Socket, Void> function) {
        
        if (function == null){
            throw new IllegalArgumentException("function");
        }             
                
        for (SocketInfo socketInfo : __Sockets) {
            function.apply(socketInfo.Socket());
        }
    }

    public void InitFormatters(IQuickCommandSerializer factory) {
        
        if (factory == null){
            throw new IllegalArgumentException("factory");
        }             
        
        for (SocketInfo socketInfo : __Sockets) {
            // Each socket gets its own new formatter and a serializer built from it by
            // factory.Create, so no two sockets share a formatter.
            BinaryDataFormatter formatter = new BinaryDataFormatter();
            socketInfo.SetFormatter(formatter);
            socketInfo.SetSerializer( factory.Create(formatter));
        }
    }

    /**
     * Throws for a port outside the pool, and returns null if InitFormatters has not run yet.
     */
    public IQuickCommandSerializer GetSerializer(int port) {
        SocketInfo socketInfo = GetSocketInfo(port);
        
        if (socketInfo == null){
            throw new IllegalStateException("socketInfo cannot be null");
        }         
        
        return socketInfo.GetSerializer();
    }

    public BinaryDataFormatter GetFormatter(int port) {
        SocketInfo socketInfo = GetSocketInfo(port);
        
        if (socketInfo == null){
            throw new IllegalStateException("socketInfo cannot be null");
        }        
        
        return socketInfo.GetFormatter();
    }
}
