package Common.Buffers;

import java.nio.ByteBuffer;

/**
 * A block of bytes handed out by CopyBufferManager; DataSize() counts the data bytes at its start.
 */
public class CopyBuffer
{
    private final ByteBuffer __ByteBuffer;
    /**
     * This is the count of data bytes from position 0. It starts at 0, and CopyBufferManager.Free
     * sets it back to 0.
     */
    private int __DataSize;

    /**
     * Package-private, so buffers come only from CopyBufferManager.Allocate.
     */
    CopyBuffer(int capacity)
    {
        __ByteBuffer = ByteBuffer.allocate(capacity);
    }

    public ByteBuffer ByteBuffer()
    {
        return __ByteBuffer;
    }

    public int DataSize()
    {
        return __DataSize;
    }

    public void SetDataSize(int dataSize)
    {
        __DataSize = dataSize;
    }
}
