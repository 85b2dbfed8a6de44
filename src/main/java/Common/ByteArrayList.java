package Common;

import Common.Buffers.CopyBuffer;

import java.util.Arrays;

/**
 * A list of bytes over one backing array, which grows unless the list is fixed. A CopyBuffer
 * linked to the list is sent right after the list's bytes.
 */
public class ByteArrayList
{
    private byte[] __Array;
    private int __Size;
    private final boolean __IsFixed;
    private CopyBuffer __LinkedBuffer;

    public ByteArrayList(int capacity, boolean isFixed)
    {
        __Array = new byte[capacity];
        __IsFixed = isFixed;
    }

    public void Add(byte[] bytes, int offset, int count)
    {
        // Grows to the larger of double the length and what is needed: with length 4 and size 3,
        // adding 6 bytes gives 9. A fixed list never grows, so adding past its capacity makes
        // System.arraycopy throw.
        if (!__IsFixed && __Size + count > __Array.length)
        {
            __Array = Arrays.copyOf(__Array, Math.max(__Array.length * 2, __Size + count));
        }

        System.arraycopy(bytes, offset, __Array, __Size, count);
        __Size += count;
    }

    public void Clear()
    {
        // Only the count resets; the backing array and its capacity stay.
        __Size = 0;
    }

    public int Size()
    {
        return __Size;
    }

    /**
     * The backing array: its length is the capacity, of which the first Size() bytes are data.
     */
    public byte[] Array()
    {
        return __Array;
    }

    /**
     * A copy of the first Size() bytes.
     */
    public byte[] ToArray()
    {
        return Arrays.copyOf(__Array, __Size);
    }

    public boolean IsFixed()
    {
        return __IsFixed;
    }

    /**
     * The backing array of a fixed list, which keeps its first capacity.
     */
    public byte[] FixedCache()
    {
        return __Array;
    }

    public CopyBuffer LinkedBuffer()
    {
        return __LinkedBuffer;
    }

    public void SetLinkedBuffer(CopyBuffer linkedBuffer)
    {
        __LinkedBuffer = linkedBuffer;
    }
}
