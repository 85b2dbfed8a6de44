package Common;

import java.lang.reflect.Array;
import java.util.ArrayList;

public final class Helper
{
    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(ArrayList<T> list, Class<T> type)
    {
        // The array is built with exactly list.size() slots of type, so the result is a real T[]
        // and not an Object[].
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    /**
     * An interrupt ends the sleep early and is kept on the thread.
     */
    public static void ThreadSleep(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
