/*
 * Looks up messages by id, with or without arguments, through one static Localizer built for this
 * class.
 */
package com.obdelio.xml.dtd;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    /**
     * Hands the arguments to the localizer along with the id.
     */
    public static String msg(String id, Object... args)
    {
        return localizer.msg(id, args);
    }

    // --------------------------------------------------------------------

    private static final Localizer localizer = new Localizer(Msg.class);
}
