/*
 * A declaration of an internal entity whose replacement text is held in value. It prints itself as
 * an <!ENTITY> declaration.
 */
package com.obdelio.xml.load;

public final class InternalEntityDecl extends EntityDecl {
	// The replacement text of name.
	public final String value;

	public InternalEntityDecl(String name, String value, String origin) {
		super(Decl.Type.INTERNAL_ENTITY, name, origin);
		this.value = value;
	}

	@Override
	public void toString(StringBuilder buf) {
		buf.append("<!ENTITY ");
		if (name.charAt(0) == '%') {
			buf.append("% ");
			buf.append(name.substring(1));
		} else {
			buf.append(name);
		}

		buf.append(' ');

		appendValue(value, buf);

		buf.append('>');
	}

	@Override
	public boolean isCharEntity() {
		return value != null && value.length() == 1;
	}
}
