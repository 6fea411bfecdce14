/*
 * Package-private access to one Localizer for this class; msg looks up a message by id, optionally
 * with params.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.Localizer;

final class Msg
{
    private static final Localizer localizer = new Localizer(Msg.class);

    /**
     * Gets a localized message.
     */
    public static String msg(String id)
    {
	return localizer.msg(id);
    }

    /**
     * Gets a localized message.
     */
    public static String msg(String id, Object ... params)
    {
	return localizer.msg(id, params);
    }
}
