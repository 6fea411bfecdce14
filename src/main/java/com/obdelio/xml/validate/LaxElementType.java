/*
 * Wraps a strict element type in a permissive view. The content type is widened, and each field
 * list gets an AnyField wildcard unless it already has one. No attribute is required or defaulted,
 * and every structure check passes. getStructure maps each attribute and child element to a field
 * and falls back to the wildcard. Instances are still created by the strict type, and the strict
 * type's fields are fixed at construction.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.Iterator;
import java.util.List;

public final class LaxElementType implements ElementType 
{
    private ElementType strictElementType;
    private ContentType contentType;
    private Field[] attributeFields;
    private Field[] childElementFields;

    public LaxElementType(ElementType strictElementType) 
    {
	this.strictElementType = strictElementType;

	// EMPTY widens to ELEMENT_ONLY so that child elements are allowed; every other kind becomes
	// MIXED2, which also admits text.
	switch (strictElementType.getElementContentType()) {
	case EMPTY:
	case ELEMENT_ONLY:
	    this.contentType = ContentType.ELEMENT_ONLY;
	    break;
	default:
	    this.contentType = ContentType.MIXED2;
	    break;
	}

	Field[] fields = strictElementType.getAttributeFields();
	// The wildcard is appended only when no field's name class contains any name: strict fields
	// [a, b] become [a, b, AnyField.INSTANCE], while [a, *] is copied unchanged.
	boolean newfield = true;
	for (int i = 0; i < fields.length; ++i) {
	    NameClass cls = fields[i].getFieldNameClass();

	    if (cls != null && cls.containsAnyName()) {
		newfield = false;
		break;
	    }
	}
	// Copying into a new array leaves the strict type's array untouched.
	this.attributeFields = new Field[fields.length + (newfield? 1 : 0)];
	System.arraycopy(
	    fields, 0, this.attributeFields, 0, fields.length);
	if (newfield)
	    this.attributeFields[fields.length] = AnyField.INSTANCE;

	fields = strictElementType.getChildElementFields();
	newfield = true;
	for (int i = 0; i < fields.length; ++i) {
	    NameClass cls = fields[i].getFieldNameClass();

	    if (cls != null && cls.containsAnyName()) {
		newfield = false;
		break;
	    }
	}
	this.childElementFields = new Field[fields.length+(newfield? 1 : 0)];
	System.arraycopy(
	    fields, 0, this.childElementFields, 0, fields.length);
	if (newfield)
	    this.childElementFields[fields.length] = AnyField.INSTANCE;
    }

    public ElementType getStrictElementType()
    {
	return this.strictElementType;
    }

    /*-------------------------------------------------------------------
     | ElementType
     +------------------------------------------------------------------*/

    public ContentType getElementContentType() 
    {
	return contentType;
    }

    public DataType getElementDataType() 
    {
	return null;
    }

    public Object getElementDefaultValue() 
    {
	return null;
    }

    public Object getElementFixedValue() 
    {
	return null;
    }

    public Field[] getAttributeFields() 
    {
	return attributeFields;
    }

    /**
     * Clears the list first. Fields with a fixed name match by reference (==), so the caller's
     * Name must be the same instance; other fields match by their name class.
     */
    public void getAttributeFields(Name attrName, List<Field> fields) 
    {
	fields.clear();

	for (int i = 0; i < attributeFields.length; ++i) {
	    Field field = attributeFields[i];
	    Name n = field.getFieldName();

	    if (n == null) {
		NameClass cls = field.getFieldNameClass();

		if (cls.containsName(attrName))
		    fields.add(field);
	    } else {
		if (attrName == n)
		    fields.add(field);
	    }
	}
    }

    public boolean isRequiredAttribute(Field attr) 
    {
	return false;
    }

    public Data getAttributeDefaultValue(Name attrName) 
    {
	return null;
    }

    public Field[] getChildElementFields() 
    {
	return childElementFields;
    }

    /**
     * Same matching rules as the attribute variant, applied to child element fields.
     */
    public void getChildElementFields(Name elemName, List<Field> fields) 
    {
	fields.clear();

	for (int i = 0; i < childElementFields.length; ++i) {
	    Field field = childElementFields[i];
	    Name n = field.getFieldName();

	    if (n == null) {
		NameClass cls = field.getFieldNameClass();

		if (cls.containsName(elemName))
		    fields.add(field);
	    } else {
		if (elemName == n)
		    fields.add(field);
	    }
	}
    }

    public boolean canCheckAttributeStructure() 
    {
	return true;
    }

    public boolean checkStructure(
	Field[] previousFields, int nPreviousFields,
	Item[] currentItems, int nCurrentItems)
    {
	// Lax: any structure is accepted.
	return true;
    }

    public boolean checkAttributeStructure(
	Field[] previousFields, int nPreviousFields,
	Item[] currentItems, int nCurrentItems)
    {
	// Lax: any structure is accepted.
	return true;
    }

    public boolean checkElementStructure(
	Field[] previousFields, int nPreviousFields,
	Item[] currentItems, int nCurrentItems)
    {
	// Lax: any structure is accepted.
	return true;
    }

    /**
     * Clears s, records a field for each attribute, then one item for each child node in order;
     * the mixed flag is not consulted and the result is always true.
     */
    public boolean getStructure(
	Attribute[] attrs, int nAttrs, 
	Node[] children, int nChildren,
	boolean mixed, Structure s)
    {
	s.clear();

	Name name;

	for (int i = 0; i < nAttrs; ++i) {
	    name = attrs[i].name;
	    s.addAttributeField(name, getAttributeField(name));
	}

	for (int i = 0; i < nChildren; ++i) {
	    Node child = children[i];
	    
	    switch (child.getType()) {
	    case TEXT:
		s.addTextItem();
		break;
	    case COMMENT:
		s.addCommentItem();
		break;
	    case PROCESSING_INSTRUCTION:
		s.addProcessingInstructionItem();
		break;
	    // Every node type other than text, comment or processing instruction is treated as an
	    // Element.
	    default:
		name = ((Element)child).getName();
		s.addChildNodeItem(getChildElementField(name));
		break;
	    }
	}

	return true;
    }

    /**
     * Returns the field matching the name when exactly one does. With zero or several matches it
     * returns the last field whose name class contains any name, or null if there is none. For
     * example, fields [a, ns:*, AnyField] and name a in ns give two matches, so AnyField is
     * returned.
     */
    private Field getAttributeField(Name name)
    {
	Field cand = null;
	Field any = null;
	int n = 0;

	for (int i = 0; i < attributeFields.length; ++i) {
	    Field field = attributeFields[i];
	    NameClass cls = field.getFieldNameClass();

	    if (cls == null) {
		Name n_ = field.getFieldName();
		if (n_ == name) {
		    cand = field;
		    ++n;
		}
	    } else {
		if (cls.containsAnyName()) {
		    any = field;
		} else {
		    if (cls.containsName(name)) {
			cand = field;
			++n;
		    }
		}
	    }
	}

	if (n != 1)
	    cand = any;

	return cand;
    }

    /**
     * Same selection rule as getAttributeField, over the child element fields.
     */
    private Field getChildElementField(Name name)
    {
	Field cand = null;
	Field any = null;
	int n = 0;

	for (int i = 0; i < childElementFields.length; ++i) {
	    Field field = childElementFields[i];
	    NameClass cls = field.getFieldNameClass();

	    if (cls == null) {
		Name n_ = field.getFieldName();
		if (n_ == name) {
		    cand = field;
		    ++n;
		}
	    } else {
		if (cls.containsAnyName()) {
		    any = field;
		} else {
		    if (cls.containsName(name)) {
			cand = field;
			++n;
		    }
		}
	    }
	}

	if (n != 1)
	    cand = any;

	return cand;
    }

    public boolean getStructure(Element element, boolean mixed, Structure s)
    {
	s.clear();

	// The attribute iterator is requested only when there is at least one attribute.
	if (element.getAttributeCount() > 0) {
	    Iterator iter = element.getAttributes();

	    while (iter.hasNext()) {
		Attribute attr = (Attribute)iter.next();
		s.addAttributeField(attr.name, getAttributeField(attr.name));
	    }
	}

	Node child = element.getFirstChild();
	while (child != null) {

	    switch (child.getType()) {
	    case TEXT:
		s.addTextItem();
		break;
	    case COMMENT:
		s.addCommentItem();
		break;
	    case PROCESSING_INSTRUCTION:
		s.addProcessingInstructionItem();
		break;
	    default:
    		Name name = ((Element)child).getName();
		s.addChildNodeItem(getChildElementField(name));
		break;
	    }

	    child = child.getNextSibling();
	}

	return true;
    }

    /**
     * The attribute-only and element-only variants all delegate to the full getStructure, so
     * attributes and children are both recorded.
     */
    public boolean getAttributeStructure(
	Attribute[] attrs, int nAttrs, 
	Node[] children, int nChildren,
	boolean mixed, Structure s)
    {
	return getStructure(attrs, nAttrs, children, nChildren, mixed, s);
    }

    public boolean getAttributeStructure(
	Element element, boolean mixed, Structure s)
    {
	return getStructure(element, mixed, s);
    }

    public boolean getElementStructure(
	Attribute[] attrs, int nAttrs, 
	Node[] children, int nChildren,
	boolean mixed, Structure s)
    {
	return getStructure(attrs, nAttrs, children, nChildren, mixed, s);
    }

    public boolean getElementStructure(Element element, boolean mixed, Structure s)
    {
	return getStructure(element, mixed, s);
    }

    /**
     * Only xml:id, compared by reference, gets an attribute type; every other attribute gets null.
     */
    public AttributeType getAttributeType(Field field, Name attrName) 
    {
	if (attrName == Name.XML_ID)
	    return XMLIDAttributeType.INSTANCE;

	return null;
    }

    public ElementType getChildElementType(Field field, Name elemName) 
    {
	return null;
    }

    public ElementType getChildElementType(Field field, Element childElement) 
    {
	return null;
    }

    /**
     * New instances follow the strict declaration, not this permissive view.
     */
    public Element createInstance(Name name, int options)
    {
	return strictElementType.createInstance(name, options);
    }
}
