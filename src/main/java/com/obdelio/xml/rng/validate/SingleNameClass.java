/*
 * A name class that matches exactly one Name, compared by reference identity. equals, hashCode and
 * containsName all rely on that identity, so a different Name object never matches, even if it
 * looks the same.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class SingleNameClass extends NameClassBase {
    public final Name name;
    
    public SingleNameClass(Name name) {
	this.name = name;
    }

    public int		hashCode() {
	// Identity hash, consistent with the identity comparison in equals.
	return System.identityHashCode(name);
    }
   
    public boolean	equals(Object other) {
	if (other != null && other instanceof SingleNameClass) {
	    return (name == ((SingleNameClass) other).name);
	} else {
	    return false;
	}
    }

    //--------------------------------------------------------------------------

    public void toLabel(
	boolean localNS, NamespaceToPrefixes n2p, StringBuilder buf) {
	// The label is the Name formatted with the given namespace-to-prefix mapping.
	buf.append(name.format(localNS, n2p));
    }
    
    //--------------------------------------------------------------------------

    public void 	accept(NameClassVisitor visitor) {
	visitor.visitName(name);
    }

    public Name		getInstance() {
	return this.name;
    }

    public boolean	containsName(Name qn) {
	// Names are compared by identity.
	return this.name == qn;
    }
}
