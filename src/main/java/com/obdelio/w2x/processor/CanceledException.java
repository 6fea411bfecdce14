/*
 * Checked exception for a canceled conversion; its message comes from Msg under
 * "conversionCanceled".
 */
package com.obdelio.w2x.processor;

public final class CanceledException extends Exception
{
    public CanceledException()
    {
        super(Msg.msg("conversionCanceled"));
    }
}
