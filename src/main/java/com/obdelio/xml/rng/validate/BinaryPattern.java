/*
 * Shared base for two-operand patterns. The operands are public and mutable, and Builder writes
 * them directly on its lookup probes; hashing uses their identity hashes. scan pushes this pattern
 * on the stack while visiting both operands, then merges the two content types. Complexity is
 * summed, attribute/element separation takes the maximum, and the data-pattern search tries the
 * first operand before the second. Expansion appends the items of both operands, or leaves the
 * list as it was.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.ContentType;

import java.util.IdentityHashMap;

/**
 * Base class of the patterns having two operands.
 */
abstract class BinaryPattern extends Pattern {

    public Pattern pattern1;

    public Pattern pattern2;

    protected BinaryPattern(Pattern pattern1, Pattern pattern2,
			    boolean nullable) {
	super(nullable);
	this.pattern1 = pattern1;
	this.pattern2 = pattern2;
    }

    /**
     * Leaves both operands null; subclasses' no-argument instances, such as Builder's probes, are
     * filled in later.
     */
    protected BinaryPattern() {
    }

    public int hashCode() {
	return
	    System.identityHashCode(pattern1) ^
	    System.identityHashCode(pattern2);
    }

    protected ContentType scan(
	PatternStack stack,
	IdentityHashMap<AttributeField, Boolean> knownAttributes,
	IdentityHashMap<ElementField, Boolean> knownElements) {

	// Pushed so that scans of the operands can see their enclosing patterns, such as a
	// ChoicePattern.
	stack.push(this);
	ContentType type1 = pattern1.
	    scan(stack, knownAttributes, knownElements);
	ContentType type2 = pattern2.
	    scan(stack, knownAttributes, knownElements);
	stack.pop();

	// DATA combined with anything beyond DATA gives OTHER.
	if (type1 == ContentType.DATA) {
	    if (type2.ordinal() <= ContentType.DATA.ordinal()) {
		return ContentType.DATA;
	    } else {
		return ContentType.OTHER;
	    }
	} else if (type2 == ContentType.DATA) {
	    if (type1.ordinal() <= ContentType.DATA.ordinal()) {
		return ContentType.DATA;
	    } else {
		return ContentType.OTHER;
	    }
	} else if (type1.ordinal() >= type2.ordinal()) {
	    return type1;
	} else {
	    return type2;
	}
    }

    protected int attributesSeparatedFromElements() {
	return
            Math.max(pattern1.attributesSeparatedFromElements(),
                     pattern2.attributesSeparatedFromElements());
    }

    protected Pattern findDataPattern() {
	Pattern dataPattern;

	dataPattern = pattern1.findDataPattern();

	if (dataPattern == null) {
	    dataPattern = pattern2.findDataPattern();
	}

	return dataPattern;
    }

    protected int getComplexity(boolean element) {
	return
	    pattern1.getComplexity(element) +
	    pattern2.getComplexity(element);
    }

    protected boolean expand(int flags, ItemList list) {
	// On failure, the list is restored to its original size.

	int pos = list.size;

	if (!pattern1.expand(flags, list)) {
	    return false;
	}

	if (!pattern2.expand(flags, list)) {
	    // Drops whatever pattern1 appended; a failing pattern1 returns before anything else is
	    // added.
	    list.setSize(pos);
	    return false;
	}

	return true;
    }
}
