/*
 * Formats this package's localized messages by id, through one Localizer bound to this class.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.util.Localizer;

final class Msg {
	private static final Localizer localizer = new Localizer(Msg.class);

	public static String msg(String id) {
		return localizer.msg(id);
	}

	public static String msg(String id, Object ... args) {
		return localizer.msg(id, args);
	}
}
