package com.obdelio.util;

/**
 * Receives the progress and the messages of a lengthy task. Each method
 * returning a boolean returns false when the task has been canceled (for
 * example by the user) and should stop.
 */
public interface ProgressMonitor
{
    /**
     * Called once, when the task starts.
     */
    void start();

    /**
     * Gives the number of steps of the task; 0 if unknown.
     */
    boolean stepCount(int stepCount);

    /**
     * Reports that the task has reached step <code>step</code>.
     */
    boolean step(int step);

    /**
     * Reports a message.
     */
    boolean message(String message, Console.MessageType messageType);

    /**
     * Called once, when the task stops, whether it completed or not.
     */
    void stop();
}
