/*
 * Name class matching names in one namespace except those in a nested name class; the label, the
 * sample name and membership all build on that pair.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class NsNameExceptNameClass extends NameClassBase {
	public final Namespace namespace;
	public final NameClassBase nameClass;

	public NsNameExceptNameClass(Namespace namespace, NameClassBase nameClass) {
		this.namespace = namespace;
		this.nameClass = nameClass;
	}

	public int hashCode() {
		// XORs the namespace identity with the exception's hash, matching equals, which needs the
		// same namespace object and an equal exception class.
		return System.identityHashCode(namespace) ^ nameClass.hashCode();
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof NsNameExceptNameClass))
			return false;

		NsNameExceptNameClass other = (NsNameExceptNameClass) o;

		return namespace == other.namespace &&
			nameClass.equals(other.nameClass);
	}

	/* abstract */ public void toLabel(boolean withFullNamespaceUri,
					   NamespaceToPrefixes npm,
					   StringBuilder buffer) {
		// The label is the namespace wildcard and the exception, joined by " - " inside
		// parentheses.
		buffer.append('(');
		NsNameClass.toLabel(namespace, withFullNamespaceUri, npm, buffer);
		buffer.append(" - ");
		nameClass.toLabel(withFullNamespaceUri, npm, buffer);
		buffer.append(')');
	}

	/* abstract */ public void accept(NameClassVisitor visitor) {
		visitor.visitNsNameExcept(namespace, nameClass);
	}

	/* abstract */ public Name getInstance() {
		Name name = Name.get(namespace, PRIVATE_LOCAL_PART);
		// Returns null when the exception excludes the sample name, for example an exception that
		// is a wildcard on the same namespace, leaving no sample.
		return nameClass.containsName(name) ? null : name;
	}

	/* abstract */ public boolean containsName(Name name) {
		return namespace == name.namespace && 
			!nameClass.containsName(name);
	}
}
