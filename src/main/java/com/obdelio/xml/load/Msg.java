/*
 * Looks up localized messages for this package through a Localizer bound to this class, optionally
 * formatting them with arguments.
 */
package com.obdelio.xml.load;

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
