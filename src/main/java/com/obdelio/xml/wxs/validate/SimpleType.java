/*
 * Represents an XML Schema simple type by pairing the derivation data inherited from Type with a
 * DataType that parses lexical values. Every validate method calls dataType.valueOf, so
 * setDataType must run first. The shared ANY instance gets its DataType at class load by deriving
 * a restriction of the any-string base bound to itself. Derivation checks walk the baseType chain
 * and union members, and deserialized named instances are swapped for the registered built-in
 * type.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.AnyStringType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.UnionType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;
import java.util.Iterator;

public final class SimpleType extends Type {
    public static final Name XSD_ANY_SIMPLE_TYPE = 
	Name.get(Namespace.XSD, "anySimpleType");
    
    /**
     * The DataType is derived after the SimpleType exists because setDataType accepts only a
     * DataType whose getProperties() returns this exact object; if derive throws, dt stays null
     * and setDataType rejects it with IllegalArgumentException.
     */
    private static final SimpleType createAnySimpleType() {
	SimpleType anySimpleType =
	    new SimpleType(XSD_ANY_SIMPLE_TYPE, ComplexType.ANY, RESTRICTION,
		false, 0, 0);

	DataType dt = null;
	Restriction restriction = new Restriction(AnyStringType.BASE);

	try {
	    dt = restriction.derive(anySimpleType);
	} catch (InvalidTypeException e) {
	    e.printStackTrace(); // should not happen
	}

	anySimpleType.setDataType(dt);
	return anySimpleType;
    }

    /**
     * Declared after XSD_ANY_SIMPLE_TYPE because static fields initialize in textual order, and
     * createAnySimpleType reads that name.
     */
    public static final SimpleType ANY = createAnySimpleType();

    private DataType dataType;

    public SimpleType(Name name, Type baseType, int derivationMethod,
	boolean isAbstract, int prohibitedDerivations, 
	int prohibitedSubstitutions) {
	super(name, baseType, derivationMethod, isAbstract,
	    prohibitedDerivations, prohibitedSubstitutions);
    }

    public void setDataType(DataType dataType) {
	if (dataType == null || dataType.getProperties() != this) {
	    throw new IllegalArgumentException("bad dataType " + dataType);
	}

	this.dataType = dataType;
    }

    public DataType getDataType() {
	return dataType;
    }

    /**
     * Returns null when the value parses, otherwise the single error the fresh collector received,
     * with no element attached.
     */
    public ValidationError validate(String value, Element context,
	Schema schema) {
	ValidationErrors errors = new ValidationErrors();
	return (validate(value, context, schema, errors) == null) ?
	    errors.getLast() : null;
    }

    public Value validate(String value, Element context, Schema schema, 
	ValidationErrors errors) {
	try {
	    return dataType.valueOf(value, context);
	} catch (InvalidDataException e) {
	    errors.append(null, e.getConstraint(), e.getMessage());
	} 

	return null;
    }

    // --- Type

    protected Object validate(Element context, String text, 
	boolean contextIsRoot, Schema schema, ValidationErrors errors) {
	if (isAbstract) {
	    // Must use a descendant of this type.
	    errors.append(context, "cvc-type.2", Msg.msg("typeIsAbstract"));
	    return null;
	}

	// Attribute names are compared by reference, so only the four xsi Name instances pass; the
	// first other attribute ends validation.
	if (context.getAttributeCount() > 0) {
	    // 3.1.1: "The element information item must have no attributes
	    // except those whose [namespace name] is identical to 
	    // http://www.w3.org/2001/XMLSchema-instance and whose [local name]
	    // is one of type, nil, schemaLocation or 
	    // noNamespaceSchemaLocation"

	    for (Iterator atts = context.getAttributes(); atts.hasNext(); ) {
		Attribute att = (Attribute) atts.next();
		Name attName = att.name;

		if (attName != Name.XSI_TYPE && 
		  attName != Name.XSI_NIL &&
		  attName != Name.XSI_SCHEMA_LOCATION && 
		  attName != Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
		    errors.append(context, "cvc-type.3.1.1", 
			Msg.msg("elementHasAttributes"));
		    return null;
		}
	    }
	}

	StringBuilder sb = null;

	// Text children are concatenated and comments and processing instructions are skipped, so text
	// '12', a comment, then '3' gives '123'; any other node kind fails at once.
	for (Node child = context.getFirstChild(); child != null; 
	 child = child.getNextSibling()) {
	    switch (child.getType()) {
	    case TEXT: {
		if (sb == null) {
		    sb = new StringBuilder();
		}
		sb.append(((Text) child).getTextChars());
		break;
	    }
	    case COMMENT:
	    case PROCESSING_INSTRUCTION: {
		// Ignore.
		break;
	    }

	    default: {
		// 3.1.2: "The element information item must have no element
		// information item [children]

		errors.append(context, "cvc-type.3.1.2", 
		    Msg.msg("elementHasChildElements"));
		return null;
	    }
	    }
	}

	// The nil check comes after the attribute and child checks, so a nilled element must still
	// pass them, but its text is never parsed.
	if (isNilled(context)) {
	    return VALID;
	}

	String s;

	// An empty concatenation falls back to the supplied text, which the public entry passes as
	// null, and then to the empty string, which the DataType alone accepts or rejects.
	if (sb != null && sb.length() != 0) {
	    s = sb.toString();
	} else if (text != null) { // defaults to element's text
	    s = text;
	} else {
	    s = "";
	}

	try {
	    return dataType.valueOf(s, context);
	} catch (InvalidDataException e) {
	    errors.append(context, "cvc-type.3.1.3",
		Msg.msg("elementContainsInvalidData", e.getMessage(),
		    e.getConstraint()));
	} 

	return null;
    }

    /**
     * True when this type is derivedType, reaches it through the base chain, is a list or union
     * type tested against ANY, or reaches a member of a union derivedType. A set RESTRICTION bit
     * in derivationMethod, or a base prohibiting restriction, returns false first, so EXTENSION
     * (1) proceeds while RESTRICTION (2) or 3 stops.
     */
    public boolean isValidDerivation(Type derivedType, int derivationMethod) {
	if (this == derivedType) {
	    return true;
	}

	Type ancestor = this.baseType;

	if ((derivationMethod & RESTRICTION) != 0 ||
	    (ancestor.prohibitedDerivations & RESTRICTION) != 0) {
	    return false;
	}

	if (ancestor == derivedType) {
	    return true;
	}

	if (ancestor != ComplexType.ANY) {
	    if (ancestor.isValidDerivation(derivedType, derivationMethod)) {
		return true;
	    }
	}

	DataType ownDataType = getDataType();

	if ((ownDataType instanceof ListType ||
	    ownDataType instanceof UnionType) &&
	    derivedType == ANY) {
	    // By special rule.
	    return true;
	}

	DataType dataType = derivedType.getDataType();

	if (dataType instanceof UnionType) {
	    UnionType union = (UnionType) dataType;
	    DataType[] memberTypes = union.getMemberTypes();

	    for (int i = 0; i < memberTypes.length; ++i) {
		// Each member DataType maps back to its SimpleType through getProperties and is checked
		// with the same derivationMethod.
		SimpleType memberType =
		    (SimpleType) memberTypes[i].getProperties();
		if (isValidDerivation(memberType, derivationMethod)) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * A named type is replaced by whatever BuiltInType.get returns for its name, so identity
     * comparisons such as derivedType == ANY can match after deserialization; anonymous types and
     * unknown names keep the copy.
     */
    private Object readResolve() throws ObjectStreamException {
        if (name == null) {
            return this;
        }

        Type type = BuiltInType.get(name);
        return (type == null ? this : type);
    }
}
