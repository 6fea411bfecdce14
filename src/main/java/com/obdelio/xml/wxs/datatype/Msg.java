/*
 * Looks up localized message text for this package through one Localizer bound to Msg.class. The
 * varargs overload passes arguments to be inserted into the message.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.Localizer;

final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args) {
        return localizer.msg(key, args);
    }
}
