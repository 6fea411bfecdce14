/*
 * Base for name classes: each one renders a label, accepts a visitor and can produce a sample name
 * through getInstance.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.NameClass;

abstract class NameClassBase
	implements NameClass {
	protected static String PRIVATE_LOCAL_PART;
	protected static Namespace PRIVATE_NS;
	protected static Name PRIVATE_NAME;

	static {
		// The private local part is "n." plus the current time in base 36, so it changes between
		// runs; subclasses pair it with their own namespace to build a sample name.
		StringBuilder buffer = new StringBuilder();
		buffer.append("n.");
		buffer.append(Long.toString(System.currentTimeMillis(), 36));
		PRIVATE_LOCAL_PART = buffer.toString();

		PRIVATE_NS = Namespace.get(
			"http://www.vendor.example/editor/namespace/" + 
			PRIVATE_LOCAL_PART);
		PRIVATE_NAME = Name.get(PRIVATE_NS, PRIVATE_LOCAL_PART);
	}

	protected NameClassBase() {
	}

	/* abstract */ public String toString() {
		// Plain toString gives a label with no prefix map and no full namespace URIs.
		return toLabel(false, null);
	} 

	/* abstract */ public String toLabel(boolean withFullNamespaceUri,
					     NamespaceToPrefixes npm) {
		StringBuilder buffer = new StringBuilder();
		toLabel(withFullNamespaceUri, npm, buffer);
		return buffer.toString();
	} 

	public abstract void toLabel(boolean withFullNamespaceUri,
				     NamespaceToPrefixes npm, 
				     StringBuilder buffer);

	public abstract void accept(NameClassVisitor visitor);

	public abstract Name getInstance();

	/* abstract */ public boolean containsAnyName() {
		// The default answer is false unless a subclass overrides it.
		return false;
	}
}
