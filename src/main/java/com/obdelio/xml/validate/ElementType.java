package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.List;

/**
 * Describes which attributes, children and content an element may have, and builds new instances.
 */
public interface ElementType
{
    // createInstance option: add attributes to the new element.
    public static final int OPTION_ADD_ATTRIBUTES = 0x01;

    // createInstance option: use generated IDs where an ID value is needed.
    public static final int OPTION_GENERATE_IDS = 0x02;

    // createInstance option: add child elements to the new element.
    public static final int OPTION_ADD_CHILD_ELEMENTS = 0x04;

    // createInstance option: make choices where several values are possible.
    public static final int OPTION_MAKE_CHOICES = 0x08;

    // createInstance option: favor the simplest choice.
    public static final int OPTION_FAVOR_SIMPLEST_CHOICE = 0x10;

    // createInstance option: give attributes an empty value.
    public static final int OPTION_EMPTY_ATTRIBUTES = 0x20;

    /**
     * createInstance option. Each OPTION_* value is a distinct bit, so options combine with |.
     */
    public static final int OPTION_AT_LEAST_ONE_CHILD_ELEMENT = 0x40;

    public ContentType getElementContentType(); 
    public DataType getElementDataType(); 

    public Object getElementFixedValue(); 
    public Object getElementDefaultValue(); 

    public Field[] getAttributeFields(); 
    // fields can contain AnyField wildcard
    public void getAttributeFields(Name attrName, List<Field> fields); 

    public boolean isRequiredAttribute(Field attr); 
    public Data getAttributeDefaultValue(Name attrName); 

    public Field[] getChildElementFields(); 
    public void getChildElementFields(Name elemName, List<Field> fields); 

    public boolean canCheckAttributeStructure();

    /**
     * Each array is paired with a count, and entries past the count are not part of the input.
     */
    public boolean checkStructure(
	Field[] previousFields, int nPreviousFields,
	Item[] currentItems, int nCurrentItems);
    public boolean checkAttributeStructure(
	Field[] previousFields, int nPreviousFields,
	Item[] currentItems, int nCurrentItems);
    public boolean checkElementStructure(
	Field[] previousFields, int nPreviousFields,
	Item[] currentItems, int nCurrentItems);

    // Retrieve structure of attributes followed by child nodes.
    public boolean getStructure(
	Attribute[] attrs, int nAttrs, 
	Node[] children, int nChildren,
	boolean mixed, Structure s);
    /**
     * Same as the array form, but reads attributes and child nodes from the element itself.
     */
    public boolean getStructure(
	Element element, boolean mixed, Structure s);

    // Retrieve structure of attributes.
    public boolean getAttributeStructure(
	Attribute[] attrs, int nAttrs, 
	Node[] children, int nChildren,
	boolean mixed2, Structure s);
    public boolean getAttributeStructure(
	Element element, boolean mixed2, Structure s);

    // Retrieve structure of child nodes.
    public boolean getElementStructure(
	Attribute[] attrs, int nAttrs, 
	Node[] children, int nChildren,
	boolean mixed, Structure s);
    public boolean getElementStructure(
	Element element, boolean mixed, Structure s);

    /**
     * May return null. The lax type returns null for every attribute but xml:id.
     */
    public AttributeType getAttributeType(Field field, Name attrName);

    public ElementType getChildElementType(Field field, Name elemName);

    public ElementType getChildElementType(Field field, Element childElement);

    // Creates a new element.
    // options are OPTION_* constants.
    public Element createInstance(Name name, int options);
}
