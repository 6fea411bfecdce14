package com.obdelio.util;

/**
 * A Console which passes its messages to a ProgressMonitor.
 */
public class ProgressMonitorConsole implements Console
{
    protected final ProgressMonitor monitor;

    public ProgressMonitorConsole(ProgressMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void showMessage(String message, MessageType messageType)
    {
        // The boolean from message, which tells of cancelation, is dropped because showMessage
        // returns nothing.
        monitor.message(message, messageType);
    }
}
