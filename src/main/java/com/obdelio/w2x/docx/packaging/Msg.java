/*
 * Returns localized message text by key, with optional arguments, through one shared Localizer.
 */
package com.obdelio.w2x.docx.packaging;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return localizer.msg(key, args);
    }
}
