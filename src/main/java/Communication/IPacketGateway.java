/*
 * Operations of a gateway: listening, reporting its connection state, and identifying reserve
 * ports.
 */
package Communication;

import java.io.IOException;

public interface IPacketGateway
{
    void Listen() throws CommunicationException, IOException;

    boolean IsConnected();

    boolean IsReservePort(int portNumber);
}
