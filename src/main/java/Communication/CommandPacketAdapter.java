/*
 * Converts between CommandPacket, whose parameters are live Java objects, and DataPacket, whose
 * parameters are trees of DataValue, copying the command name, indexes and exception flag
 * unchanged. Going out, each parameter is walked by reflection: objects become arrays of field
 * DataValues, arrays become arrays of element DataValues, and objects, arrays and strings get a
 * reference id, so a repeat or cycle is sent as a bare id with a null value. Coming in, ids are
 * looked up in a map filled as objects are built, so shared and cyclic references come back as one
 * instance. Each public call resets the id state for its own direction.
 */
package Communication;

import Common.AtolaLogger;
import Common.Helper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

public final class CommandPacketAdapter
{
    private static final String REMOTING_ENTITY_REQUISITE_TYPE_FIELD_NAME = "Type";
    private static final String REMOTING_ENTITY_REQUISITE_VALUE_FIELD_NAME = "Value";

    /**
     * Key for the field cache: a class paired with a field name; its hash XORs the two hashes,
     * treating a null part as 0.
     */
    private final class TypeWithFieldName
    {
        private Class __Type;
        private String __Field;

        public TypeWithFieldName(Class type, String field)
        {
            __Type = type;
            __Field = field;
        }
        
        public String GetField()
        {
            return __Field;
        }

        public void SetField(String value)
        {
            __Field = value;
        }

        public Class GetType()
        {
            return __Type;
        }

        public void SetType(Class value)
        {
            __Type = value;
        }

        public int hashCode()
        {
            int result = (__Type == null ? 0 : __Type.hashCode()) ^
                (__Field == null ? 0 : __Field.hashCode());

            return result;
        }
    };
    
    /**
     * Outgoing side: each object already written in the current DataPacket, mapped to its id.
     * HashMap matches keys by equals and hashCode, so two equal but distinct strings share one id.
     */
    private HashMap<Object, Integer> __ObjectToReferenceIdMap = new HashMap<Object, Integer>();
    /**
     * Incoming side: each reference id mapped to the object already built while reading the
     * current DataPacket.
     */
    private HashMap<Integer, Object> __ReferenceIdToObjectMap = new HashMap<Integer, Object>();

    private HashMap<TypeWithFieldName, Field> __TypeWithFieldNameToFieldMap = new
            HashMap<TypeWithFieldName, Field>();

    /**
     * Declared fields per class, filled on first use and never cleared.
     */
    private HashMap<Class, Field[]> __ClassToFieldsMap = new HashMap<Class, Field[]>();

    /**
     * Next id to hand out; TransformToDataPacket sets it to 1, which keeps 0 free to mean no
     * reference.
     */
    private int __currentReferenceId;

    /**
     * Rebuilds one object from a DataValue. A null value with id 0 is a plain null, and a positive
     * id already in the map is a back-reference that returns that instance. Otherwise the declared
     * type picks the branch: mapped object classes use the no-arg constructor plus one field per
     * child, arrays are filled element by element, strings and enums come from the value, and
     * anything else is the raw value.
     */
    private Object TransformFromDataValue(DataValue dataValue) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, CommunicationException
    {
        if (dataValue.GetValue() == null && dataValue.GetReferenceId() == 0)
        {
            return null;
        }

        Object result = null;

        Class type = dataValue.GetType();

        if (dataValue.GetReferenceId() > 0)
        {
            result = __ReferenceIdToObjectMap.get(dataValue.GetReferenceId());
            if (result != null)
            {
                return result;
            }
        }

        if (CommunicationClassMapping.IsObjectType(type))
        {
            result = type.newInstance();

            DataValue[] dataValues = CastToDataValues(dataValue);

            // No child array means an object whose fields keep their defaults; it is returned
            // without being registered under its id.
            if (dataValues == null)
            {
                return result;
            }

            // The new instance is registered before its children are read, so a child that points
            // back to this id gets this instance instead of building another.
            if (dataValue.GetReferenceId() > 0)
            {
                __ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), result);
            }

            for (DataValue childDataValue : dataValues)
            {
                CreateObjectProperty(result, type, childDataValue);
            }
        }
        else if (type.isArray())
        {
            Class elementType = type.getComponentType();

            DataValue[] dataValues = CastToDataValues(dataValue);
            if (dataValues == null)
            {
                return null;
            }
            Object array = Array.newInstance(elementType, dataValues.length);
            
            // The array is registered under its id before its elements are filled, for the same
            // back-reference reason.
            __ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), array);

            for (int i = 0; i < dataValues.length; i++)
            {
                DataValue childDataValue = dataValues[i];
                Object childObject = TransformFromDataValue(childDataValue);
                Array.set(array, i, childObject);
            }
            result = array;
        }
        else if(String.class.isAssignableFrom(type))
        {
            result = dataValue.GetValue();
            __ReferenceIdToObjectMap.put(dataValue.GetReferenceId(), result);
        }
        else if(Enum.class.isAssignableFrom(type))
        {           
            // The constant is found by the value's string form, so it must be the exact constant
            // name or valueOf throws IllegalArgumentException.
            result = Enum.valueOf(type, dataValue.GetValue().toString());
        }
        else
        {
            result = dataValue.GetValue();
        }
        return result;
    }

    /**
     * Resolves the child's name to a field of objectType and makes it accessible so private fields
     * can be set. getDeclaredField searches only fields declared on objectType itself, so a name
     * declared in a superclass raises NoSuchFieldException.
     */
    private Field GetField(Class objectType, DataValue childDataValue)
            throws SecurityException, NoSuchFieldException
    {
        Field result = null;

        String fieldName = childDataValue.GetName();
        
        TypeWithFieldName typeWithField = new TypeWithFieldName(objectType, fieldName);
        
        result = __TypeWithFieldNameToFieldMap.get(typeWithField);
        
        if(result == null)
        {
            result = objectType.getDeclaredField(fieldName);
            
            result.setAccessible(true);
            
            __TypeWithFieldNameToFieldMap.put(typeWithField, result);
        }
        return result;
    }

    /**
     * Sets one field of parentObject from a child DataValue, building the child's value
     * recursively first. A missing or inaccessible field is logged, then reported as a
     * CommunicationException naming the field and the class.
     */
    private void CreateObjectProperty(Object parentObject, Class objectType, DataValue childDataValue)
            throws CommunicationException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        Field field = null;

        try
        {
            field = GetField(objectType, childDataValue);
        }
        catch (SecurityException ex)
        {
            AtolaLogger.WriteError(ex);
        }
        catch (NoSuchFieldException ex)
        {
            AtolaLogger.WriteError(ex);
        }

        if (field == null)
        {
            throw new CommunicationException(
                    String.format("Field '%s' not found in '%s'",
                    childDataValue.GetName(),
                    objectType.getCanonicalName()));
        }

        Object childObj = TransformFromDataValue(childDataValue);

        // field.set throws IllegalArgumentException when the rebuilt value does not fit the
        // field's type, for example null into a primitive field.
        field.set(parentObject, childObj);
    }

    /**
     * Child values travel as a DataValue[] in the value slot; any other non-null value throws
     * ClassCastException here.
     */
    private DataValue[] CastToDataValues(DataValue dataValue)
    {
        return (DataValue[])dataValue.GetValue();
    }

    /**
     * Gives obj the next id and records it. Example: right after the reset in
     * TransformToDataPacket the first object gets 1, the counter moves to 2, and a later sighting
     * of that object is sent as id 1.
     */
    private int GetAndIncreaseReferenceId(Object obj)
    {
        int referenceId = __currentReferenceId;

        __ObjectToReferenceIdMap.put(obj, Integer.valueOf(referenceId));
        __currentReferenceId++;

        return referenceId;
    }
    
    /**
     * Writes an object as one DataValue per instance field, each typed by the field's declared
     * type, not the runtime type of its value.
     */
    private Object TransformObjectToDataValueArray(Object obj, Class objectType) 
        throws IllegalArgumentException, IllegalAccessException
    {
        Field[] fields = __ClassToFieldsMap.get(objectType);
        if(fields == null)
        {
            fields = objectType.getDeclaredFields();
            __ClassToFieldsMap.put(objectType, fields);
        }
        
        ArrayList<DataValue> childValues = new ArrayList<DataValue>(fields.length);

        for (Field field : fields)
        {
            // Skipped: static fields, and any field whose declared type a HashMap can be assigned
            // to, which covers HashMap, Map, AbstractMap, Cloneable, Serializable and Object, so
            // Object-typed fields are not sent either.
            if ((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC ||
                field.getType().isAssignableFrom(HashMap.class))
            {
                continue;
            }

            field.setAccessible(true);

            Object childObject = field.get(obj);
            Class childType = field.getType();

            DataValue propertyValue = TransformToDataValue(childObject, childType, field.getName());
            childValues.add(propertyValue);
        }

        return Helper.ConvertToArray(childValues, DataValue.class);
    }

    /**
     * Writes each array element as a DataValue with an empty name.
     */
    private Object TransformArrayToDataValueArray(Object obj)
    {
        int arrayLength = Array.getLength(obj);

        ArrayList<DataValue> elementValues = new ArrayList<DataValue>(arrayLength);
        Class elementType = obj.getClass().getComponentType();

        for (int i = 0; i < arrayLength; i++)
        {
            Object arrayElement = Array.get(obj, i);

            // For Object[] arrays the element type follows the runtime class of the last non-null
            // element seen, and later nulls keep it: Object[]{"a", null} sends both entries typed
            // as String. Other arrays keep their component type for every element.
            if (arrayElement != null && Object.class.equals(obj.getClass().getComponentType()))
            {
                Class arrayElementType = arrayElement.getClass();
                if (!elementType.equals(arrayElementType))
                {
                    elementType = arrayElementType;
                }
            }

            DataValue elementValue = TransformToDataValue(arrayElement, elementType, "");
            elementValues.add(elementValue);
        }

        return Helper.ConvertToArray(elementValues, DataValue.class);
    }

    /**
     * Encodes one value under the given type and name. An object already seen in this packet,
     * unless its type is a Number subclass, becomes a back-reference: its id with a null value. A
     * first sighting of a mapped object, array or string gets a new id before its contents are
     * walked, so a cycle back to it ends as a back-reference; numbers, enums and other values go
     * as they are with id 0.
     */
    private DataValue TransformToDataValue(Object obj, Class objectType, String name)
    {
        if (objectType == null)
        {
            throw new IllegalArgumentException("objectType");
        }

        int referenceId = 0;

        Object value = obj;

        if (obj != null)
        {
            if (!Number.class.isAssignableFrom(objectType) &&
                    __ObjectToReferenceIdMap.containsKey(obj))
            {
                referenceId = __ObjectToReferenceIdMap.get(obj).intValue();

                value = null;
            }

            if (referenceId == 0)
            {
                if (CommunicationClassMapping.IsObjectType(objectType))
                {
                    referenceId = GetAndIncreaseReferenceId(obj);
                    
                    try 
                    {
                        value = TransformObjectToDataValueArray(obj, objectType);
                    }                    
                    catch (IllegalArgumentException ex)
                    {
                        AtolaLogger.WriteError(ex);
                    } 
                    catch (IllegalAccessException ex)
                    {
                        AtolaLogger.WriteError(ex);
                    }
                 }
                else if (objectType.isArray())
                {
                    referenceId = GetAndIncreaseReferenceId(obj);

                    value = TransformArrayToDataValueArray(obj);
                }
                else if (String.class.isAssignableFrom(objectType))
                {
                    referenceId = GetAndIncreaseReferenceId(obj);
                }
            }
        }
        return new DataValue(objectType, name, value, referenceId);
    }

    /**
     * Encodes an exception as one String-typed DataValue whose name is the exception's canonical
     * class name and whose value is its message.
     */
    private DataValue CreateExceptionDataValue(Exception exception)
    {
        if (exception == null)
        {
            throw new IllegalArgumentException("exception");
        }

        return new DataValue(
                String.class, exception.getClass().getCanonicalName(), exception.getMessage());
    }

    /**
     * Rebuilds the parameters in order. Clearing the id map first stops ids from an earlier packet
     * resolving here. Any failure is logged and rethrown as a CommunicationException carrying the
     * original's toString.
     */
    public CommandPacket TransformToCommandPacket(DataPacket dataPacket) throws CommunicationException
    {
        if (dataPacket == null)
        {
            throw new IllegalArgumentException("dataPacket");
        }

        ArrayList<Object> parameters = new ArrayList<Object>(dataPacket.DataValues().length);

        try
        {
            __ReferenceIdToObjectMap.clear();

            for (DataValue dataValue : dataPacket.DataValues())
            {
                Object parameter = TransformFromDataValue(dataValue);

                parameters.add(parameter);
            }
        }
        catch(Exception e)
        {
            AtolaLogger.Write(e);
            throw new CommunicationException(e.toString());
        }

        return new CommandPacket(
            dataPacket.CommandName(),
            dataPacket.ControllerIndex(),
            dataPacket.ChannelIndex(),
            dataPacket.DeviceIndex(),
            dataPacket.IsException(),
            Helper.ConvertToArray(parameters, Object.class));
    }
    
    /**
     * Encodes the parameters in order. A null parameter becomes an Object-typed DataValue with a
     * null value; the others are typed by their runtime class. If encoding throws, the packet
     * carries only the error, as a single exception DataValue, and is flagged as an exception.
     */
    public DataPacket TransformToDataPacket(CommandPacket commandPacket)
    {
        if (commandPacket == null)
        {
            throw new IllegalArgumentException("commandPacket");
        }

        // Ids are scoped to one packet: the map is emptied and numbering restarts at 1, matching
        // the inbound map that is cleared per packet.
        __ObjectToReferenceIdMap.clear();
        __currentReferenceId = 1;

        ArrayList<DataValue> values = new ArrayList<DataValue>(commandPacket.Parameters().length);

        boolean isException = commandPacket.IsException();

        try
        {
            for (Object parameter : commandPacket.Parameters())
            {
                if (parameter == null)
                {
                    DataValue nullDataValue = new DataValue(Object.class, "", null);
                    values.add(nullDataValue);
                }
                else
                {
                    Class parameterClass = parameter.getClass();
                    DataValue dataValue = TransformToDataValue(parameter, parameterClass, "");
                    values.add(dataValue);
                }
            }
        }
        catch(Exception e)
        {
            isException = true;
            values.clear();

            values.add(CreateExceptionDataValue(e));
        }

        return new DataPacket(
            commandPacket.CommandName(),
            commandPacket.ControllerIndex(),
            commandPacket.ChannelIndex(),
            commandPacket.DeviceIndex(),
            isException,
            Helper.ConvertToArray(values, DataValue.class));
    }
}
