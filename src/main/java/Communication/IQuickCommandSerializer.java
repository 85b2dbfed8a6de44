package Communication;

/**
 * Supplied by the caller: Create makes the serializer that goes with one port's formatter.
 */
public interface IQuickCommandSerializer
{
    /**
     * Returns a serializer bound to formatter; the instance it is called on acts as a factory.
     */
    IQuickCommandSerializer Create(BinaryDataFormatter formatter);
}
