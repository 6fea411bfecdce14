/*
 * Static front for a Localizer bound to Msg.class, returning named messages, optionally formatted
 * with arguments.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.util.Localizer;

final class Msg
{
    // static

    private static Localizer localizer = new Localizer(Msg.class);

    // public

    public static String msg(String name)
    {
        return localizer.msg(name);
    }

    public static String msg(String name, Object... arguments)
    {
        return localizer.msg(name, arguments);
    }
}
