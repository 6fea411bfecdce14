/*
 * Looks up localized message texts by key, optionally formatted with arguments, through a
 * Localizer bound to this class.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.Localizer;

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
