package Common.Buffers;

import java.util.ArrayList;

/**
 * Hands out CopyBuffers and reuses the freed ones.
 */
public class CopyBufferManager
{
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final ArrayList<CopyBuffer> __FreeBuffers = new ArrayList<>();

    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    /**
     * A freed buffer of at least size bytes if there is one, else a new one.
     */
    public CopyBuffer Allocate(int size)
    {
        synchronized (__FreeBuffers)
        {
            // First fit: the buffer handed back may be larger than asked for, e.g. a freed 64 KB
            // buffer for a 1 KB request.
            for (int i = 0; i < __FreeBuffers.size(); i++)
            {
                if (__FreeBuffers.get(i).ByteBuffer().capacity() >= size)
                {
                    return __FreeBuffers.remove(i);
                }
            }
        }
        // Built outside the lock; a new buffer has exactly size bytes of capacity.
        return new CopyBuffer(size);
    }

    public void Free(CopyBuffer buffer)
    {
        // Reset before it joins the free list, so the next holder starts with no data.
        buffer.SetDataSize(0);
        synchronized (__FreeBuffers)
        {
            __FreeBuffers.add(buffer);
        }
    }
}
