package com.obdelio.util;

/**
 * A thread which can be asked to stop and, when it does not, be killed.
 * The task run by the thread should check {@link Thread#interrupted} or
 * let InterruptedException end it.
 */
public class StoppableThread extends Thread
{
    public StoppableThread(String name)
    {
        super(name);
    }

    /**
     * Asks this thread to stop by interrupting it. Returns at once, possibly
     * before the thread has stopped.
     */
    public void requestStop()
    {
        // Only sets the interrupt flag or breaks a blocking wait or sleep. A task that neither
        // checks nor blocks keeps running.
        interrupt();
    }

    /**
     * Forces this thread to stop, typically after it has ignored a
     * {@link #requestStop} for too long. This is a best effort: recent Java
     * versions no longer support stopping a thread, in which case the thread
     * is only interrupted again.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public void kill()
    {
        try {
            // Recent Java versions throw UnsupportedOperationException here. That is caught, and
            // the thread is interrupted instead.
            stop();
        } catch (UnsupportedOperationException e) {
            interrupt();
        }
    }
}
