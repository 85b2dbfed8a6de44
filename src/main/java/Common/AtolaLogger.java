/*
 * The public methods differ only in the level label and in whether they take a message or an
 * exception. For an exception only its toString() is logged, so no stack trace appears. All of
 * them share the private WriteLine.
 */
package Common;

/**
 * The project's log: each call writes one line to standard error, led by its level.
 */
public final class AtolaLogger
{
    public static void Write(String message)
    {
        WriteLine("LOG", message);
    }

    public static void Write(Exception exception)
    {
        WriteLine("LOG", exception.toString());
    }

    public static void WriteInfo(String message)
    {
        WriteLine("INFO", message);
    }

    public static void WriteWarning(Exception exception)
    {
        WriteLine("WARNING", exception.toString());
    }

    public static void WriteError(Exception exception)
    {
        WriteLine("ERROR", exception.toString());
    }

    public static void WriteCritical(Exception exception)
    {
        WriteLine("CRITICAL", exception.toString());
    }

    private static void WriteLine(String level, String message)
    {
        // Output reads, for example, "ERROR: java.io.IOException: reset" when WriteError gets an
        // IOException with that message.
        System.err.println(level + ": " + message);
    }
}
