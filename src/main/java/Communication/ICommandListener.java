/*
 * Callback contract for incoming traffic: handlers for regular, information-request and quick
 * commands, tests that sort command names into GPIO, notify and reserve groups, and a notice when
 * a connection is established.
 */
package Communication;

public interface ICommandListener
{
    public void CommandReceived(final CommandReceivedEventObject eventObject);

    public void InformationRequestReceived(final CommandReceivedEventObject eventObject);

    public boolean QuickCommandReceived(final QuickCommandReceivedEventObject eventObject);

    boolean IsGPIOCommand(final String commandName);

    boolean IsNotifyCommand(final String commandName);

    boolean IsReserveCommand(final String commandName);

    void ConnectionEstablished();
}
