/*
 * Serialize and Deserialize mirror each other through paired private helpers
 * (WriteString/ReadString, WriteValues/ReadValues, WriteValue/ReadValue, WriteData/ReadData), so
 * the field order in each write helper must match its read partner exactly. Three static tables
 * are filled once by the static block and map Java classes to one-byte type codes and back.
 * Objects, arrays and enums instead carry a class name, which CommunicationClassMapping translates
 * between client and server names. Objects and arrays recurse through nested DataValue arrays.
 * Numbers use DataOutputStream's big-endian encoding, and an IOException or unloadable class is
 * rethrown as CommunicationException.
 */
package Communication;

import static Communication.CommunicationConstants.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;

/**
 * Turns a DataPacket into bytes and back. The command name goes encoded with Crypter, then the
 * controller, channel and device indices, the exception flag and the values. Each DataValue goes
 * as its DATAFIELD_TYPE_* code, the client name of its class (objects, arrays and enums only),
 * its name, its reference id, and its value if it has one. Strings go as their UTF-8 length and
 * bytes.
 */
public class BinaryDataFormatter
{
    /**
     * Maps both boxed and primitive classes to codes, so int and Integer both write as INT32.
     */
    private static final Hashtable<Class, Byte> __TypeCodes = new Hashtable<>();
    /**
     * Maps codes to boxed classes only, so a decoded simple value is always typed as the boxed
     * class: an int field comes back with type Integer.
     */
    private static final Hashtable<Byte, Class> __CodeTypes = new Hashtable<>();
    /**
     * Maps primitive names such as "int" to their Class, because Class.forName cannot load a
     * primitive by name; ClassForName consults this table first.
     */
    private static final Hashtable<String, Class> __PrimitiveTypes = new Hashtable<>();

    static
    {
        AddSimpleType(DATAFIELD_TYPE_CHAR, Character.class, Character.TYPE);
        AddSimpleType(DATAFIELD_TYPE_INT32, Integer.class, Integer.TYPE);
        AddSimpleType(DATAFIELD_TYPE_SBYTE, Byte.class, Byte.TYPE);
        AddSimpleType(DATAFIELD_TYPE_INT16, Short.class, Short.TYPE);
        AddSimpleType(DATAFIELD_TYPE_INT64, Long.class, Long.TYPE);
        AddSimpleType(DATAFIELD_TYPE_BOOLEAN, Boolean.class, Boolean.TYPE);
        AddSimpleType(DATAFIELD_TYPE_DOUBLE, Double.class, Double.TYPE);
        AddSimpleType(DATAFIELD_TYPE_SINGLE, Float.class, Float.TYPE);
        // String, Date and BigDecimal have no primitive form, so only their class is registered.
        AddSimpleType(DATAFIELD_TYPE_STRING, String.class, null);
        AddSimpleType(DATAFIELD_TYPE_DATETIME, Date.class, null);
        AddSimpleType(DATAFIELD_TYPE_DECIMAL, BigDecimal.class, null);
    }

    private static void AddSimpleType(byte code, Class boxedType, Class primitiveType)
    {
        __TypeCodes.put(boxedType, code);
        __CodeTypes.put(code, boxedType);
        if (primitiveType != null)
        {
            __TypeCodes.put(primitiveType, code);
            __PrimitiveTypes.put(primitiveType.getName(), primitiveType);
        }
    }

    public byte[] Serialize(DataPacket dataPacket) throws CommunicationException
    {
        // A null packet is reported as IllegalArgumentException rather than as
        // CommunicationException.
        if (dataPacket == null)
        {
            throw new IllegalArgumentException("dataPacket");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // The order here (name, controller, channel, device, flag, values) must match the
            // argument order that Deserialize reads back.
            WriteString(out, Crypter.Encode(dataPacket.CommandName()));
            out.writeInt(dataPacket.ControllerIndex());
            out.writeInt(dataPacket.ChannelIndex());
            out.writeInt(dataPacket.DeviceIndex());
            out.writeBoolean(dataPacket.IsException());
            WriteValues(out, dataPacket.DataValues());
        }
        catch (IOException e)
        {
            throw new CommunicationException(e.toString());
        }
        return bytes.toByteArray();
    }

    public DataPacket Deserialize(byte[] bytes) throws CommunicationException
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try
        {
            // Java evaluates constructor arguments left to right, so the reads happen in the same
            // order Serialize wrote them.
            return new DataPacket(
                Crypter.Decode(ReadString(in)),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readBoolean(),
                ReadValues(in));
        }
        catch (IOException | ClassNotFoundException e)
        {
            // ClassNotFoundException arises when a received class name resolves to no loadable
            // class.
            throw new CommunicationException(e.toString());
        }
    }

    private static void WriteString(DataOutputStream out, String text) throws IOException
    {
        // The prefix is the UTF-8 byte count, not the char count: "é" takes 2 bytes, so its prefix
        // is 00 00 00 02.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String ReadString(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        // readFully throws EOFException if fewer bytes remain than the prefix promises, and
        // Deserialize turns that into a CommunicationException.
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void WriteValues(DataOutputStream out, DataValue[] dataValues) throws IOException
    {
        // The count goes first so that ReadValues can size its array before reading.
        out.writeInt(dataValues.length);
        for (DataValue dataValue : dataValues)
        {
            WriteValue(out, dataValue);
        }
    }

    private static DataValue[] ReadValues(DataInputStream in) throws IOException, ClassNotFoundException
    {
        DataValue[] dataValues = new DataValue[in.readInt()];
        for (int i = 0; i < dataValues.length; i++)
        {
            dataValues[i] = ReadValue(in);
        }
        return dataValues;
    }

    private static byte TypeCode(Class type)
    {
        // Arrays are checked before the table, so int[] becomes ARRAY even though int maps to
        // INT32.
        if (type.isArray())
        {
            return DATAFIELD_TYPE_ARRAY;
        }
        // isAssignableFrom covers every enum class, which the table could not list one by one.
        if (Enum.class.isAssignableFrom(type))
        {
            return DATAFIELD_TYPE_ENUM;
        }
        Byte code = __TypeCodes.get(type);
        // A miss yields OBJECT, so a user class such as Foo is written as a nested value list.
        return code == null ? DATAFIELD_TYPE_OBJECT : code;
    }

    private static boolean HasClassName(byte code)
    {
        // For these three codes the code alone does not name the exact class, so the class name
        // travels with them.
        return code == DATAFIELD_TYPE_OBJECT || code == DATAFIELD_TYPE_ARRAY || code == DATAFIELD_TYPE_ENUM;
    }

    private static void WriteValue(DataOutputStream out, DataValue dataValue) throws IOException
    {
        // The code comes from the DataValue's declared type, not from the runtime class of its
        // value.
        byte code = TypeCode(dataValue.GetType());
        Object value = dataValue.GetValue();

        out.writeByte(code);
        if (HasClassName(code))
        {
            WriteString(out, ClientClassName(dataValue.GetType()));
        }
        WriteString(out, dataValue.GetName());
        out.writeInt(dataValue.GetReferenceId());
        // The presence flag lets null values round-trip; the data bytes follow only when it is
        // true.
        out.writeBoolean(value != null);
        if (value != null)
        {
            WriteData(out, code, value);
        }
    }

    private static void WriteData(DataOutputStream out, byte code, Object value) throws IOException
    {
        // Each case casts value to the class its code implies, so a value whose class disagrees
        // with its DataValue type throws ClassCastException here.
        switch (code)
        {
            case DATAFIELD_TYPE_OBJECT:
            case DATAFIELD_TYPE_ARRAY:
                // An object's fields and an array's elements both travel as a nested DataValue
                // list, recursing into WriteValues.
                WriteValues(out, (DataValue[]) value);
                break;
            case DATAFIELD_TYPE_ENUM:
                // Enums go by constant name, not ordinal.
                WriteString(out, ((Enum) value).name());
                break;
            case DATAFIELD_TYPE_STRING:
                WriteString(out, (String) value);
                break;
            case DATAFIELD_TYPE_DECIMAL:
                // BigDecimal.toString() keeps the scale, and new BigDecimal(String) in ReadData
                // parses it back.
                WriteString(out, value.toString());
                break;
            case DATAFIELD_TYPE_CHAR:
                out.writeChar((Character) value);
                break;
            case DATAFIELD_TYPE_INT32:
                out.writeInt((Integer) value);
                break;
            case DATAFIELD_TYPE_SBYTE:
                out.writeByte((Byte) value);
                break;
            case DATAFIELD_TYPE_INT16:
                out.writeShort((Short) value);
                break;
            case DATAFIELD_TYPE_INT64:
                out.writeLong((Long) value);
                break;
            case DATAFIELD_TYPE_BOOLEAN:
                out.writeBoolean((Boolean) value);
                break;
            case DATAFIELD_TYPE_DATETIME:
                // Dates go as epoch milliseconds from getTime() and are rebuilt in ReadData by new
                // Date(long).
                out.writeLong(((Date) value).getTime());
                break;
            case DATAFIELD_TYPE_DOUBLE:
                out.writeDouble((Double) value);
                break;
            case DATAFIELD_TYPE_SINGLE:
                out.writeFloat((Float) value);
                break;
        }
    }

    private static DataValue ReadValue(DataInputStream in) throws IOException, ClassNotFoundException
    {
        byte code = in.readByte();
        // Objects, arrays and enums read a class name and map it to a server class; simple codes
        // look up their boxed class.
        Class type = HasClassName(code) ? ServerClass(ReadString(in)) : __CodeTypes.get(code);
        // type is null only for a simple code missing from __CodeTypes; ServerClass throws rather
        // than returning null.
        if (type == null)
        {
            throw new IOException("Unknown data field type: " + code);
        }
        String name = ReadString(in);
        int referenceId = in.readInt();
        // This reads the same presence flag that WriteValue writes.
        Object value = in.readBoolean() ? ReadData(in, code) : null;

        return new DataValue(type, name, value, referenceId);
    }

    private static Object ReadData(DataInputStream in, byte code) throws IOException, ClassNotFoundException
    {
        switch (code)
        {
            case DATAFIELD_TYPE_OBJECT:
            case DATAFIELD_TYPE_ARRAY:
                return ReadValues(in);
            case DATAFIELD_TYPE_ENUM:
            // An enum is returned as its name String, not as an Enum constant.
            case DATAFIELD_TYPE_STRING:
                return ReadString(in);
            case DATAFIELD_TYPE_DECIMAL:
                return new BigDecimal(ReadString(in));
            case DATAFIELD_TYPE_CHAR:
                return in.readChar();
            case DATAFIELD_TYPE_INT32:
                return in.readInt();
            case DATAFIELD_TYPE_SBYTE:
                return in.readByte();
            case DATAFIELD_TYPE_INT16:
                return in.readShort();
            case DATAFIELD_TYPE_INT64:
                return in.readLong();
            case DATAFIELD_TYPE_BOOLEAN:
                return in.readBoolean();
            case DATAFIELD_TYPE_DATETIME:
                return new Date(in.readLong());
            case DATAFIELD_TYPE_DOUBLE:
                return in.readDouble();
            default: // DATAFIELD_TYPE_SINGLE, the one code left
                return in.readFloat();
        }
    }

    /**
     * An array's name is its element's name followed by "[]". A class without a mapping goes by
     * its own name.
     */
    private static String ClientClassName(Class type)
    {
        // For example, int[][] becomes "int[][]" through TypeName, and that name is then looked up
        // in the mapping.
        String name = TypeName(type);
        String clientName = CommunicationClassMapping.GetClientClassName(name);
        return clientName == null ? name : clientName;
    }

    private static String TypeName(Class type)
    {
        // Each call strips one array level, building names like "java.lang.String[]" instead of
        // Java's "[Ljava.lang.String;".
        return type.isArray()
            ? TypeName(type.getComponentType()) + CommunicationClassMapping.ARRAY_BRACKETS
            : type.getName();
    }

    private static Class ServerClass(String clientClassName) throws ClassNotFoundException
    {
        String serverName = CommunicationClassMapping.GetServerClassName(clientClassName);
        // A name with no mapping is loaded as it stands.
        return ClassForName(serverName == null ? clientClassName : serverName);
    }

    private static Class ClassForName(String name) throws ClassNotFoundException
    {
        // This reverses TypeName: each trailing "[]" peels off one level, and a zero-length array
        // of the element class yields the array Class. For example, "int[]" resolves to int and
        // then to int[].class.
        if (name.endsWith(CommunicationClassMapping.ARRAY_BRACKETS))
        {
            String elementName = name.substring(0, name.length() - CommunicationClassMapping.ARRAY_BRACKETS.length());
            return Array.newInstance(ClassForName(elementName), 0).getClass();
        }
        Class primitiveType = __PrimitiveTypes.get(name);
        // Any name that is not a primitive must be loadable by Class.forName, else
        // ClassNotFoundException is thrown.
        return primitiveType != null ? primitiveType : Class.forName(name);
    }
}
