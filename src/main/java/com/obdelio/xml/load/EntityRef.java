/*
 * An immutable reference to an entity by name, together with its origin. It converts to and from a
 * one-line clipboard form and prints itself as an XML entity reference.
 */
package com.obdelio.xml.load;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;

public final class EntityRef implements Inclusion {
	public final String name; // without &...; delimiters
	public final String origin;

	public EntityRef(String name, String origin) {
		this.name = name;
		this.origin = origin;
	}

	// Constructor from clipboard form.
	public EntityRef(String clipboard_form) throws InclusionException {
		String name = null;
		String origin = null;

		// The form is split at the first space only, and both parts are trimmed. For example, "amp
		// a b.dtd" gives name "amp" and origin "a b.dtd".
		int p = clipboard_form.indexOf(' ');
		if (p >= 0) {
			name = clipboard_form.substring(0, p).trim();
			origin = clipboard_form.substring(p+1).trim();

			if (!XMLText.isName(name)) {
				name = null;
			}
			if (origin.length() == 0) {
				origin = null;
			}
		}

		// Input is rejected if it has no space, if the name fails XMLText.isName, or if the origin
		// is blank.
		if (name == null || origin == null) {
			throw new InclusionException(
				"'" + clipboard_form + "', invalid clipboard form " +
				"for an EntityRef."
			);
		}

		this.name = name;
		this.origin = origin;
	}

	@Override
	public String toClipboardForm() {
		StringBuilder buf = new StringBuilder(name);
		buf.append(' ');
		buf.append(origin);
		return buf.toString();
	}

	@Override
	public String toString() {
		// For the name "amp", this yields "&amp;".
		StringBuilder buf = new StringBuilder();
		buf.append('&');
		buf.append(name);
		buf.append(';');
		return buf.toString();
	}
}
