/*
 * Name class that accepts every name: all instances are equal and hash alike, its label is '*',
 * and its sample name is PRIVATE_NAME.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class AnyNameClass extends NameClassBase {
    protected AnyNameClass() {
    }

    public int hashCode() {
	// Hashes by class so that the hash agrees with equals, which treats every instance as the
	// same.
	return AnyNameClass.class.hashCode();
    }

    public boolean equals(Object obj) {
	return (obj != null && (obj instanceof AnyNameClass));
    }

    public void toLabel(boolean qualified, NamespaceToPrefixes nsToP,
        StringBuilder buf) {

	buf.append('*');
    }

    public void accept(NameClassVisitor visitor) {
	visitor.visitAnyName();
    }

    public Name getInstance() {
	return PRIVATE_NAME;
    }

    public boolean containsName(Name name) {
	return true;
    }

    public boolean containsAnyName() {
	return true;
    }
}
