package com.obdelio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for reporting exceptions and errors.
 */
public final class ThrowableUtil
{
    private ThrowableUtil()
    {
    }

    /**
     * Returns a short reason for <code>t</code>, with no stack trace: its
     * message if it has one, otherwise the reason of its cause, otherwise
     * its class name.
     */
    public static String reason(Throwable t)
    {
        String message = t.getLocalizedMessage();
        if (message != null) {
            message = message.trim();
        }
        if (message == null || message.length() == 0) {
            Throwable cause = t.getCause();
            // A throwable whose cause is itself would otherwise recurse here forever.
            if (cause != null && cause != t) {
                return reason(cause);
            }
            return t.getClass().getName();
        }

        return message;
    }

    /**
     * Returns the stack trace of <code>t</code>, including its causes.
     */
    public static String detailedReason(Throwable t)
    {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }

    /**
     * Returns the stack trace of <code>t</code>, including its causes, with
     * at most <code>maxFrames</code> stack frames for each of them.
     */
    public static String detailedReason(Throwable t, int maxFrames)
    {
        StringBuilder buf = new StringBuilder();
        // At most 20 throwables are printed, so a chain of causes that loops back on itself still
        // ends.
        for (int depth = 0; t != null && depth < 20; ++depth) {
            if (depth > 0) {
                buf.append("Caused by: ");
            }
            buf.append(t.toString()).append('\n');

            StackTraceElement[] frames = t.getStackTrace();
            // With maxFrames 3 and 10 frames, three "at" lines are written, followed by "... 7
            // more".
            int count = Math.min(frames.length, maxFrames);
            for (int i = 0; i < count; ++i) {
                buf.append("\tat ").append(frames[i]).append('\n');
            }
            if (count < frames.length) {
                buf.append("\t... ").append(frames.length - count).append(" more\n");
            }

            Throwable cause = t.getCause();
            // A throwable that is its own cause ends the chain instead of being printed again.
            t = (cause == t) ? null : cause;
        }
        return buf.toString();
    }
}
