package Communication.Tcp;

public class TcpPacketManager
{
    private static TcpPacketManager __Instance;
    private static final Object __InstanceLocker = new Object();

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
     * The name of the last command received.
     */
    public String LastCommand()
    {
        return __LastCommand;
    }
}
