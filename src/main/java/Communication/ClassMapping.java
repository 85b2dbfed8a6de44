package Communication;

/**
 * One pair of CommunicationClassMapping: the class name on this side and on the client's.
 */
public class ClassMapping
{
    /**
     * The class name used on this side; RemoteName is the client's name for the same class.
     */
    private final String __HostName;
    private final String __RemoteName;

    public ClassMapping(String hostName, String remoteName)
    {
        __HostName = hostName;
        __RemoteName = remoteName;
    }

    public String HostName()
    {
        return __HostName;
    }

    public String RemoteName()
    {
        return __RemoteName;
    }
}
