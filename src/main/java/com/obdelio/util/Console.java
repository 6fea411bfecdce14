package com.obdelio.util;

/**
 * Where a task sends its messages: a dialog, a progress monitor, a terminal.
 */
public interface Console
{
    /**
     * The kinds of messages, by rising verbosity.
     */
    enum MessageType
    {
        /**
         * ERROR comes first, so a lower ordinal means a more severe and less verbose message.
         */
        ERROR,
        WARNING,
        INFO,
        VERBOSE,
        DEBUG
    }

    /**
     * Shows the specified message.
     */
    void showMessage(String message, MessageType messageType);
}
