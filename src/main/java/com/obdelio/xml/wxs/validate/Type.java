/*
 * Abstract base for schema types holding immutable derivation data: a name, a base type, the
 * derivation method, and bit masks of prohibited derivations and substitutions built from the four
 * flags. The public validate methods funnel into the subclass validate with a null text, which
 * returns VALID, a parsed value, or null after appending errors.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;

import java.io.Serializable;

public abstract class Type implements Serializable {
    /**
     * Flags are single bits meant to be ORed, so a mask of 3 covers EXTENSION and RESTRICTION.
     */
    public static final int EXTENSION   = (1 << 0);
    public static final int RESTRICTION = (1 << 1);
    public static final int LIST        = (1 << 2);
    public static final int UNION       = (1 << 3);

    public final Name name;
    public final Type baseType;
    public final int derivationMethod;

    public final boolean isAbstract;
    public final int prohibitedDerivations;
    public final int prohibitedSubstitutions;

    protected Type(Name name, Type baseType, int derivationMethod, 
	boolean isAbstract, int prohibitedDerivations, 
	int prohibitedSubstitutions) {
	this.name = name;
	this.baseType = baseType;
	this.derivationMethod = derivationMethod;

	this.isAbstract = isAbstract;
	this.prohibitedDerivations = prohibitedDerivations;
	this.prohibitedSubstitutions = prohibitedSubstitutions;
    }

    public abstract DataType getDataType();

    public static final Object VALID = new Object();

    public ValidationError[] validate(Element context, boolean contextIsRoot, 
	Schema schema) {
	ValidationErrors errors = new ValidationErrors();
	validate(context, contextIsRoot, schema, errors);
	// Returns the shared empty array when nothing was appended.
	return errors.toArray();
    }

    public Object validate(Element context, boolean contextIsRoot,
	Schema schema, ValidationErrors errors) {
	return validate(context, null, contextIsRoot, schema, errors);
    }

    protected abstract Object validate(Element context, String text,
	boolean contextIsRoot, Schema schema, ValidationErrors errors);

    protected static final boolean isNilled(Element element) {
	String nil = element.getAttribute(Name.XSI_NIL);

	if (nil == null) {
	    return false;
	}

	// Surrounding whitespace is removed but case is kept, so ' true ' counts as nilled while
	// 'TRUE' does not.
	nil = nil.trim();

	return (nil.equals("1") || nil.equals("true"));
    }

    public abstract boolean isValidDerivation(Type derivedType, 
	int derivationMethod);
}
