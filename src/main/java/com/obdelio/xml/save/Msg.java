/*
 * Looks up this package's localized message strings by key, optionally formatting them with
 * arguments, through one shared Localizer.
 */
package com.obdelio.xml.save;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }
}
