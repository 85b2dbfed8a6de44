/*
 * Checks that a CommandPacket survives the trip through CommandPacketAdapter and
 * BinaryDataFormatter and back. The helpers Serialize and Deserialize chain the two classes in
 * opposite orders. The tests cover shared references, class-name mapping, refusal of a field the
 * server class lacks, and refusal of truncated bytes.
 */
package Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class BinaryDataFormatterTest
{
    public enum Mode { FAST, SLOW }

    public static class Part
    {
        public int __Number;
    }

    /**
     * Item gives the round trip a nested object, a null array and a null enum to carry.
     */
    public static class Item
    {
        public int __Number;
        public String __Text;
        public Part __Part;
        public int[] __Values;
        public Mode __Mode;
    }

    public static class Mapped
    {
        public long __Size;
    }

    private final CommandPacketAdapter __Adapter = new CommandPacketAdapter();
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    /**
     * The adapter runs first, turning objects into DataValues; the formatter then writes the
     * bytes. Deserialize applies the same two steps in reverse order.
     */
    private byte[] Serialize(CommandPacket packet) throws CommunicationException
    {
        return __Formatter.Serialize(__Adapter.TransformToDataPacket(packet));
    }

    private CommandPacket Deserialize(byte[] bytes) throws CommunicationException
    {
        return __Adapter.TransformToCommandPacket(__Formatter.Deserialize(bytes));
    }

    @Test
    public void CommandSurvivesRoundTrip() throws CommunicationException
    {
        // The same String instance goes in twice, at indices 0 and 1.
        String text = "hello";
        Item item = new Item();
        item.__Number = 7;
        item.__Text = "inner";
        item.__Part = new Part();
        item.__Part.__Number = 9;
        Item other = new Item();
        Date date = new Date(1234567890L);
        // The nine parameters are: 0 and 1 the same string, 2 an Integer, 3 a byte array, 4 an
        // enum, 5 a Date, 6 item, 7 an array that repeats item at 0 and 2 and holds null at 3, and
        // 8 a mixed Object array.
        Object[] parameters = { text, text, 42, new byte[] { 1, -2 }, Mode.SLOW, date, item,
                new Item[] { item, other, item, null }, new Object[] { "a", 1, 2.5 } };

        byte[] bytes = Serialize(new CommandPacket("GET_STATUS", 1, 2, 3, true, parameters));
        // ISO-8859-1 maps each byte to one char, so this search scans the raw bytes for the
        // command name written in plain form.
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("GET_STATUS"));
        CommandPacket packet = Deserialize(bytes);

        assertEquals("GET_STATUS", packet.CommandName());
        assertEquals(Arrays.asList(1, 2, 3, true),
                Arrays.asList(packet.ControllerIndex(), packet.ChannelIndex(), packet.DeviceIndex(), packet.IsException()));
        Object[] received = packet.Parameters();
        assertEquals(9, received.length);
        assertEquals(Arrays.asList("hello", "hello", 42, Mode.SLOW, date), Arrays.asList(received[0], received[1], received[2], received[4], received[5]));
        assertArrayEquals(new byte[] { 1, -2 }, (byte[]) received[3]);
        Item receivedItem = (Item) received[6];
        assertEquals(Arrays.asList(7, "inner", 9), Arrays.asList(receivedItem.__Number, receivedItem.__Text, receivedItem.__Part.__Number));
        assertNull(receivedItem.__Values);
        assertNull(receivedItem.__Mode);
        Item[] items = (Item[]) received[7];
        assertEquals(4, items.length);
        // The instance at parameter 6 and the array's first element must come back as one object,
        // so references are shared across the whole parameter list and not only within one array.
        assertSame(receivedItem, items[0]);
        assertSame(items[0], items[2]);
        assertNull(items[1].__Part);
        assertNull(items[3]);
        assertArrayEquals(new Object[] { "a", 1, 2.5 }, (Object[]) received[8]);
    }

    @Test
    public void MappedClassGoesByClientName() throws CommunicationException
    {
        // The mapping lives in a static registry, so it stays in force for any later test in the
        // same JVM.
        CommunicationClassMapping.Map(Mapped.class.getName(), "client.Mapped");

        byte[] bytes = Serialize(new CommandPacket("MAPPED", 0, 0, 0, false, new Object[] { new Mapped() }));
        String text = new String(bytes, StandardCharsets.ISO_8859_1);

        assertTrue(text.contains("client.Mapped"));
        assertFalse(text.contains(Mapped.class.getName()));
        assertTrue(Deserialize(bytes).Parameters()[0] instanceof Mapped);
    }

    @Test(expected = CommunicationException.class)
    public void FieldUnknownToServerClassIsRefused() throws CommunicationException
    {
        // Part declares only __Number, so this field value names nothing on the server class.
        DataValue field = new DataValue(Integer.class, "__Missing", 1);
        DataValue part = new DataValue(Part.class, "", new DataValue[] { field }, 1);

        // Only the adapter runs here; the refusal comes from building the object, not from the
        // byte format.
        __Adapter.TransformToCommandPacket(new DataPacket("PART", 0, 0, 0, false, new DataValue[] { part }));
    }

    @Test(expected = CommunicationException.class)
    public void PacketCutShortIsRefused() throws CommunicationException
    {
        byte[] bytes = Serialize(new CommandPacket("CUT", 0, 0, 0, false, new Object[] { "text" }));

        // Dropping just the last byte must already make reading fail.
        __Formatter.Deserialize(Arrays.copyOf(bytes, bytes.length - 1));
    }
}
