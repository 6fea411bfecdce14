/*
 * Attribute pattern made of a name class, a content pattern and an optional default-value
 * annotation, which also serves as an AttributeType. prepare() picks the data type and parses the
 * default. Derivation either matches one compiled field by identity or matches a document
 * attribute by name, and sometimes also by parsed value. On a match it records itself in
 * lastFieldHolder. Factorizing builds an initialized copy through the seen map, and scanning
 * records whether the attribute is required.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.wxs.datatype.StringType;

import java.util.IdentityHashMap;

/**
 * An AttributeType implementation.
 */
final class AttributeField extends FieldBase implements AttributeType {
    /**
     * Raw default text or null; it takes part in equality and hashing.
     */
    public String defaultValueAnnotation;
    /**
     * Parsed form of the annotation; it stays null when there is no annotation or when the text
     * fails to parse as the data type.
     */
    public Data defaultValue;

    /**
     * Runs initialize and then prepare. The no-argument constructor is filled in by doFactorize
     * through initialize alone.
     */
    public AttributeField(NameClassBase nameClass,
			  Pattern pattern,
			  String defaultValueAnnotation,
			  Builder builder) {
	initialize(nameClass, pattern, defaultValueAnnotation, builder);
	prepare();
    }

    /**
     * Leaves every field unset, so that doFactorize can register a blank copy before building its
     * content.
     */
    public AttributeField() {
    }

    protected void initialize(NameClassBase nameClass,
			      Pattern pattern,
			      String defaultValueAnnotation,
			      Builder builder) {
	super.initialize(nameClass, pattern, builder);
	this.defaultValueAnnotation = defaultValueAnnotation;
    }

    protected void prepare() {
	// Plain text content gets the base string type directly; any other content obtains its type
	// through initDataType.
	if (pattern == TextPattern.INSTANCE) {
	    dataType = StringType.BASE;
	} else {
	    initDataType();
	}

	// Parsed with a null element context, so the default is checked against the type only. A parse
	// failure leaves defaultValue null.
	if (defaultValueAnnotation != null) {
	    try {
		defaultValue = dataType.parseData(defaultValueAnnotation, null,
		    UncheckedUnparsedEntities.INSTANCE);
	    } catch (DataFormatException ignored) {
		// Simply ignore it.
	    }
	}
    }

    // ====================================================================

    public boolean samePatternAs(Pattern other,
				 PatternStack recursivePatterns) {
	// Structural comparison: content is compared through samePattern with the recursion stack,
	// whereas equals requires the very same content instance.
	if (other != null && (other instanceof AttributeField)) {
	    AttributeField otherAtt = (AttributeField) other;
	    return (nameClass.equals(otherAtt.nameClass) &&
		    samePattern(pattern, otherAtt.pattern,
				recursivePatterns) &&
		    ((defaultValueAnnotation == null &&
		      otherAtt.defaultValueAnnotation == null) ||
		     (defaultValueAnnotation != null &&
		      defaultValueAnnotation.
		      equals(otherAtt.defaultValueAnnotation))));
	} else {
	    return false;
	}
    }

    public void toString(int indentAt, NamespaceToPrefixes nsToP,
			 StringBuilder buf) {
	buf.append("attribute ");
	nameClass.toLabel(true, nsToP, buf);
	buf.append(" {");

	// A negative indentAt means single-line output: no newlines are written and -1 is passed down
	// to the content.
	if (indentAt >= 0) {
	    buf.append('\n');
	    indent(indentAt + 2, buf);
	}

	pattern.toString((indentAt >= 0 ? indentAt + 2 : -1), nsToP, buf);

	if (indentAt >= 0) {
	    buf.append('\n');
	    indent(indentAt, buf);
	}
	buf.append("}");
    }

    public int hashCode() {
	// Uses the content's identity hash, which matches equals comparing content by reference.
	int hash = nameClass.hashCode() ^ System.identityHashCode(pattern);

	if (defaultValueAnnotation != null) {
	    hash ^= defaultValueAnnotation.hashCode();
	}

	return hash;
    }

    public boolean equals(Object obj) {
	if (obj != null && (obj instanceof AttributeField)) {
	    AttributeField other = (AttributeField) obj;
	    return (nameClass.equals(other.nameClass) &&
		    pattern == other.pattern &&
		    ((defaultValueAnnotation == null &&
		      other.defaultValueAnnotation == null) ||
		     (defaultValueAnnotation != null &&
		      defaultValueAnnotation.
		      equals(other.defaultValueAnnotation))));
	} else {
	    return false;
	}
    }

    // ====================================================================

    public Pattern attributeDeriv(AttributeField compiledAttr, Builder builder) {
	// Only this very instance matches.

	if (compiledAttr == this) {
	    return EmptyPattern.INSTANCE;
	} else {
	    return NotAllowedPattern.INSTANCE;
	}
    }

    /**
     * Matches by name first. If this field is a key of fieldPatterns, or has a fixed value, the
     * value must also parse as the data type and equal any fixed value, or the result is
     * notAllowed. On success it stores itself in lastFieldHolder[0], so the array needs at least
     * one slot, and returns empty.
     */
    public Pattern attributeDeriv(Attribute att,
				  IdentityHashMap<Field, Field[]> fieldPatterns,
				  FieldBase[] lastFieldHolder,
				  Builder builder) {
	if (nameClass.containsName(att.name)) {
	    if (fieldPatterns != null && fieldPatterns.containsKey(this)) {
		if (isDataAttributeType(att)) {
		    lastFieldHolder[0] = this;
		    return EmptyPattern.INSTANCE;
		} else {
		    return NotAllowedPattern.INSTANCE;
		}
	    }

	    if (fixedValue != null) {
		if (!isDataAttributeType(att)) {
		    return NotAllowedPattern.INSTANCE;
		}
	    }

	    lastFieldHolder[0] = this;
	    return EmptyPattern.INSTANCE;
	}

	return NotAllowedPattern.INSTANCE;
    }

    /**
     * Parses the value with the attribute's element as context. Returns false on a parse error, or
     * when a non-null fixedValue is not equal to the parsed value.
     */
    private boolean isDataAttributeType(Attribute att) {
	Data getValue;

	try {
	    getValue = dataType.parseData(att.value, att.element,
		UncheckedUnparsedEntities.INSTANCE);
	} catch (DataFormatException ignored) {
	    return false;
	}

	if (fixedValue != null) {
	    if (!fixedValue.equals(getValue)) {
		return false;
	    }
	}

        return true;
    }

    // ====================================================================

    protected Pattern doFactorize(Builder builder,
				  FieldSet definingFields,
				  FieldSet collectedFields,
				  IdentityHashMap<Pattern, Pattern> seen) {
	// add yields this when the field is new to the set; otherwise the copy made for the returned
	// earlier field is taken from seen.
	AttributeField collected = (AttributeField)
	    definingFields.add(this);
	if (collected == this) {
	    AttributeField factorized = new AttributeField();
	    // Registered before factorizing the content to stop recursion.
	    seen.put(this, factorized);
	    Pattern patt = pattern.factorize(builder, definingFields,
					     collectedFields, seen);
	    // The copy is initialized but prepare() is not called on it here.
	    factorized.initialize(nameClass, patt, defaultValueAnnotation,
				  builder);
	    return factorized;
	} else {
	    return seen.get(collected);
	}
    }

    // ====================================================================

    protected ContentType scan(
	PatternStack stack,
	IdentityHashMap<AttributeField, Boolean> knownAttributes,
	IdentityHashMap<ElementField, Boolean> knownElements) {

	// Not required when found inside a choice.
	boolean required = true;
	// Walks from the innermost enclosing pattern outward; any ChoicePattern above this field makes
	// it optional.
	for (int i = stack.size - 1; i >= 0; --i) {
	    if (stack.list[i] instanceof ChoicePattern) {
		required = false;
		break;
	    }
	}

	// Once TRUE, the entry stays TRUE. For example, a first sighting under a choice stores FALSE,
	// and a later sighting outside any choice turns it to TRUE.
	Boolean b = knownAttributes.get(this);
	knownAttributes.put(this,
	    (b == Boolean.TRUE || required) ? Boolean.TRUE : Boolean.FALSE);

	// Attributes add no element content, so they count as EMPTY.
	return ContentType.EMPTY;
    }

    protected int attributesSeparatedFromElements() {
	return 1;
    }

    // ====================================================================

    protected Pattern withoutAttributes(Builder builder) {
	return EmptyPattern.INSTANCE;
    }

    // ====================================================================

    protected int getComplexity(boolean element) {
	// The base of 100 grows with the local name's length, plus 20 for a namespace. For example, a
	// single name "id" in a namespace scores 100+2+20=122, while any non-single name class scores
	// 1100.
	int complexity = 100;

	if (nameClass instanceof SingleNameClass) {
	    SingleNameClass snc = (SingleNameClass) nameClass;
	    Name name = snc.name;

	    complexity += name.localPart.length();

	    if (name.namespace != Namespace.NONE) {
		complexity += 20;
	    }
	} else {
	    complexity += 1000;
	}

	return complexity;
    }

    protected boolean expand(int flags, ItemList list) {
	// The field is added only when bit 0 of flags is set; otherwise it is skipped, and the call
	// still succeeds.
	if ((flags & 1) != 0) {
	    list.add(this);
	}
	return true;
    }

    // ====================================================================
    // com.obdelio.xml.validate.AttributeType
    // ====================================================================

    public DataType getAttributeDataType() {
	return dataType;
    }

    public Data getAttributeFixedValue() {
	return fixedValue;
    }

    public Data getAttributeDefaultValue() {
	return defaultValue;
    }
}
