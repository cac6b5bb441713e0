/*
 * Prints where an error happened and its message to standard output, then the stack trace; every
 * MIDlet gets the one shared instance.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Error log: prints where an error happened and its stack trace.
 */
public class Logger
{
    private static final Logger instance = new Logger();

    public static Logger of(MIDlet midlet)
    {
        return instance;
    }

    public void log(String where, Exception e)
    {
        System.out.println("Error in " + where + ": " + e);
        e.printStackTrace();
    }
}
