/*
 * Static lookups of message text by key, with optional arguments, through one Localizer bound to
 * this class.
 */
package com.obdelio.xml.xinclude;

import com.obdelio.util.Localizer;

/**
 * @exclude 
 */
final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return localizer.msg(key, args);
    }
}
