/*
 * Name class matching every name in one namespace, compared by namespace identity.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class NsNameClass extends NameClassBase {
	public final Namespace namespace;

	public NsNameClass(Namespace namespace) {
		this.namespace = namespace;
	}

	/**
	 * Hashes the namespace's identity to agree with equals, which compares namespaces by
	 * reference.
	 */
	public int hashCode() {
		return System.identityHashCode(namespace);
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof NsNameClass))
			return false;

		return namespace == ((NsNameClass) o).namespace;
	}

	/* abstract */ public void toLabel(boolean withFullNamespaceUri,
					   NamespaceToPrefixes npm, 
					   StringBuilder buffer) {
		toLabel(namespace, withFullNamespaceUri, npm, buffer);
	} 

	/**
	 * Label rule: the first non-empty prefix mapped to the namespace gives "p:*". Failing that,
	 * the no-namespace gives ":*", the XML namespace gives "xml:*", and any other gives "{uri}*".
	 * For example, a namespace mapped to the prefixes "" and "h" is labelled "h:*".
	 * withFullNamespaceUri is not consulted here.
	 */
	static void toLabel(Namespace namespace, boolean withFullNamespaceUri,
			    NamespaceToPrefixes npm, StringBuilder buffer) {
		boolean found = false;

		if (npm != null) {
			String[] prefixes = npm.namespaceToPrefixes(namespace);

			if (prefixes != null) {
				for (int k = 0; k < prefixes.length; ++k) {
					if (prefixes[k].length() > 0) {
						buffer.append(prefixes[k]);
						found = true;
						break;
					}
				}
			}
		}
		
		if (found)
			buffer.append(":*");
		else if (namespace == Namespace.NONE)
			buffer.append(":*");
		else if (namespace == Namespace.XML)
			buffer.append("xml:*");
		else {
			buffer.append('{');
			buffer.append(namespace.uri);
			buffer.append("}*");
		}
	}

	/* abstract */ public void accept(NameClassVisitor visitor) {
		visitor.visitNsName(namespace);
	}

	/* abstract */ public Name getInstance() {
		// The sample name pairs this namespace with the shared private local part, so it always
		// falls inside this class.
		return Name.get(namespace, PRIVATE_LOCAL_PART);
	}

	/* abstract */ public boolean containsName(Name name) {
		return namespace == name.namespace;
	}
}
