/*
 * Hands out one Log per name from a shared map, each wrapping the java.util.logging Logger of that
 * name. Callers get instances only through getLog, and every logging method turns its Level
 * constant into the matching java.util.logging level before passing the message on.
 */
package com.obdelio.util;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * A named log, written through <code>java.util.logging</code>.
 */
public final class Log
{
    /**
     * Levels of messages, by rising verbosity.
     */
    public enum Level
    {
        ERROR(java.util.logging.Level.SEVERE),
        WARNING(java.util.logging.Level.WARNING),
        INFO(java.util.logging.Level.INFO),
        VERBOSE(java.util.logging.Level.FINE),
        DEBUG(java.util.logging.Level.FINER);

        final java.util.logging.Level julLevel;

        Level(java.util.logging.Level julLevel)
        {
            this.julLevel = julLevel;
        }
    }

    /**
     * Read and written only inside the synchronized getLog, which is the lock guarding this plain
     * HashMap.
     */
    private static final HashMap<String, Log> logs = new HashMap<String, Log>();

    private final Logger logger;

    private Log(String name)
    {
        logger = Logger.getLogger(name);
    }

    /**
     * Returns the log having the specified name, creating it if needed.
     */
    public static synchronized Log getLog(String name)
    {
        // The lookup and the put run under the class lock, so concurrent callers asking for the
        // same name receive the same Log.
        Log log = logs.get(name);
        if (log == null) {
            log = new Log(name);
            logs.put(name, log);
        }
        return log;
    }

    public void log(Level level, String message)
    {
        logger.log(level.julLevel, message);
    }

    public void error(String message)
    {
        log(Level.ERROR, message);
    }

    public void warning(String message)
    {
        log(Level.WARNING, message);
    }

    public void debug(String message)
    {
        log(Level.DEBUG, message);
    }
}
