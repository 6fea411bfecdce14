/*
 * Looks up localized message strings for this package through one shared Localizer, optionally
 * filling in values.
 */
package com.obdelio.guiutil;

import com.obdelio.util.Localizer;

final class Msg {
     private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
	return localizer.msg(key);
    }

    public static String msg(String key, Object ... values) {
	return localizer.msg(key, values);
    }
}
