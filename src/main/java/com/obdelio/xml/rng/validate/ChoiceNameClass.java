/*
 * Name class that accepts a name when either operand accepts it. Equality compares the operands
 * position by position, so (a|b) and (b|a) are unequal unless a equals b. The hash XORs both
 * operand hashes. The label joins the two with " | " in parentheses, and the sample name comes
 * from the first operand, falling back to the second.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class ChoiceNameClass extends NameClassBase {
    public final NameClassBase nameClass1;

    public final NameClassBase nameClass2;

    public ChoiceNameClass(NameClassBase nameClass1, NameClassBase nameClass2) {
	this.nameClass1 = nameClass1;
	this.nameClass2 = nameClass2;
    }

    public int hashCode() {
	return nameClass1.hashCode() ^ nameClass2.hashCode();
    }

    public boolean equals(Object obj) {
	if (obj != null && (obj instanceof ChoiceNameClass)) {
	    ChoiceNameClass other = (ChoiceNameClass) obj;
	    return (nameClass1.equals(other.nameClass1) &&
		    nameClass2.equals(other.nameClass2));
	} else {
	    return false;
	}
    }

    public void toLabel(boolean qualified, NamespaceToPrefixes nsToP,
        StringBuilder buf) {

	buf.append('(');
	nameClass1.toLabel(qualified, nsToP, buf);
	buf.append(" | ");
	nameClass2.toLabel(qualified, nsToP, buf);
	buf.append(')');
    }

    public void accept(NameClassVisitor visitor) {
	visitor.visitChoice(nameClass1, nameClass2);
    }

    public Name getInstance() {
	Name name = nameClass1.getInstance();
	// Null means the first operand has no sample name; the result is null only when neither
	// operand has one.
	if (name == null) {
	    name = nameClass2.getInstance();
	}
	return name;
    }

    public boolean containsName(Name name) {
	return nameClass1.containsName(name) || nameClass2.containsName(name);
    }
}
