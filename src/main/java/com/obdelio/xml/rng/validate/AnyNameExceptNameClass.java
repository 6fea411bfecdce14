/*
 * Name class for every name outside the wrapped class, so containment is the negation of the
 * wrapped class's test. Equality and hashing follow the wrapped class, and the label reads "(* -
 * inner)".
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class AnyNameExceptNameClass extends NameClassBase {
    public final NameClassBase nameClass;

    public AnyNameExceptNameClass(NameClassBase nameClass) {
	this.nameClass = nameClass;
    }

    public int hashCode() {
	// The bitwise complement keeps this class from hashing the same as the name class it excludes.
	return ~nameClass.hashCode();
    }

    public boolean equals(Object obj) {
	if (obj != null && (obj instanceof AnyNameExceptNameClass)) {
	    AnyNameExceptNameClass other = (AnyNameExceptNameClass) obj;
	    return nameClass.equals(other.nameClass);
	} else {
	    return false;
	}
    }

    public void toLabel(boolean qualified, NamespaceToPrefixes nsToP,
        StringBuilder buf) {

	buf.append("(* - ");
	nameClass.toLabel(qualified, nsToP, buf);
	buf.append(')');
    }

    public void accept(NameClassVisitor visitor) {
	visitor.visitAnyNameExcept(nameClass);
    }

    public Name getInstance() {
	// PRIVATE_NAME is the only candidate, unless it is excluded.

	if (nameClass.containsName(PRIVATE_NAME)) {
	    // Null tells callers that no sample name can be offered.
	    return null;
	} else {
	    return PRIVATE_NAME;
	}
    }

    public boolean containsName(Name name) {
	return !nameClass.containsName(name);
    }
}
