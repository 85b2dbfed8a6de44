package Communication;

/**
 * One value of a DataPacket: its class, its name (a field name, or empty for a parameter or an
 * array element), its value, and its reference id (above 0 when the value may be referred to
 * again). An object or array holds its children as a DataValue[].
 */
public class DataValue
{
    private final Class __Type;
    private final String __Name;
    private final Object __Value;
    /**
     * Reference id 0 means the value is not referred to again; an id above 0 marks one that may
     * be.
     */
    private final int __ReferenceId;

    public DataValue(Class type, String name, Object value, int referenceId)
    {
        __Type = type;
        __Name = name;
        __Value = value;
        __ReferenceId = referenceId;
    }

    /**
     * Reference id 0 means the value is not referred to again.
     */
    public DataValue(Class type, String name, Object value)
    {
        this(type, name, value, 0);
    }

    public Class GetType()
    {
        return __Type;
    }

    public String GetName()
    {
        return __Name;
    }

    public Object GetValue()
    {
        return __Value;
    }

    public int GetReferenceId()
    {
        return __ReferenceId;
    }
}
