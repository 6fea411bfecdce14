/*
 * Looks up localized messages, with or without format arguments, through one Localizer bound to
 * this class.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.Localizer;

/**
 * @exclude
 */
final class Msg {
    private static final Localizer localizer = new Localizer(Msg.class);

    public static String msg(String msg) {
        return localizer.msg(msg);
    }

    public static String msg(String msg, Object... args) {
        return localizer.msg(msg, args);
    }
}
