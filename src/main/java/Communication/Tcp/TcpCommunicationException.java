/*
 * CommunicationException subtype for TCP errors; catching CommunicationException also catches it.
 */
package Communication.Tcp;

import Communication.CommunicationException;

public class TcpCommunicationException extends CommunicationException
{
    public TcpCommunicationException(String message)
    {
        super(message);
    }
}
