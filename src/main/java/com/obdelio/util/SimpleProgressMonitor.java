package com.obdelio.util;

/**
 * A ProgressMonitor for command-line tools. It prints on the standard error
 * the messages whose type is not more verbose than its threshold, and
 * ignores steps. It never cancels the task.
 */
public class SimpleProgressMonitor implements ProgressMonitor
{
    protected final Console.MessageType threshold;

    /**
     * @param threshold the most verbose type of message that is printed;
     * for example, INFO prints errors, warnings and information but not
     * verbose or debug messages
     */
    public SimpleProgressMonitor(Console.MessageType threshold)
    {
        this.threshold = threshold;
    }

    @Override
    public void start()
    {
    }

    @Override
    public boolean stepCount(int stepCount)
    {
        // Always true: this monitor never asks the task to stop.
        return true;
    }

    @Override
    public boolean step(int step)
    {
        return true;
    }

    @Override
    public boolean message(String message, Console.MessageType messageType)
    {
        // compareTo follows the declaration order of MessageType. The type at threshold and those
        // declared before it are printed.
        if (messageType.compareTo(threshold) <= 0) {
            System.err.println(message);
        }
        return true;
    }

    @Override
    public void stop()
    {
    }
}
