package Communication;

/**
 * Takes the packets that a gateway receives.
 */
public interface IDataListener
{
    /**
     * The gateway calls this from one thread per port, so calls can overlap.
     */
    void DataRecieved(final DataReceivedEventObject eventObject);

    void ConnectionEstablished();
}
