/*
 * Describes an element type that accepts any attributes and any children and never reports a
 * structural error. The structure builders turn each attribute into a wildcard field and each
 * child into a text, comment, processing-instruction or wildcard child item. The attribute and
 * element variants of the structure methods all share the same two getStructure bodies. Among
 * attributes, only xml:id gets a real attribute type.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.Iterator;
import java.util.List;

/**
 * ElementType accepting any attribute and any content. Allowed content is
 * defined by ContentType.MIXED2. The child elements of an element are not
 * checked.
 */
public class AnyElementType implements ElementType
{
    /**
     * The single instance of this class.
     */
    public static final AnyElementType INSTANCE = new AnyElementType();

    // ElementType impl.

    public ContentType getElementContentType()
    {
        return ContentType.MIXED2;
    }

    /**
     * Always returns null.
     */
    public DataType getElementDataType()
    {
        return null;
    }

    /**
     * Always returns null.
     */
    public Object getElementDefaultValue()
    {
        return null;
    }

    /**
     * Always returns null.
     */
    public Object getElementFixedValue()
    {
        return null;
    }

    /**
     * Every call returns the same shared one-element array holding the wildcard field.
     */
    public Field[] getAttributeFields()
    {
        return ANY_FIELDS_1;
    }

    public void getAttributeFields(Name attrName, List<Field> attrFields)
    {
        // Looking up fields by name gives an empty list, even though the field list from
        // getAttributeFields holds the wildcard.
        attrFields.clear();
        // Do not add AnyField.INSTANCE.
    }

    /**
     * Always returns false.
     */
    public boolean isRequiredAttribute(Field field)
    {
        return false;
    }

    /**
     * Always returns null.
     */
    public Data getAttributeDefaultValue(Name attrName)
    {
        return null;
    }

    public Field[] getChildElementFields()
    {
        return ANY_FIELDS_1;
    }

    public void getChildElementFields(Name childName, List<Field> childFields)
    {
        childFields.clear();
        // Do not add AnyField.INSTANCE.
    }

    /**
     * Always returns true.
     */
    public boolean canCheckAttributeStructure()
    {
        return true;
    }

    public boolean checkStructure(Field[] attrFields, int attrFieldCount,
                                  Item[] elemItems, int elemItemCount)
    {
        // All elements with this ElementType are valid.
        return true;
    }

    public boolean checkAttributeStructure(Field[] attrFields,
                                           int attrFieldCount,
                                           Item[] elemItems,
                                           int elemItemCount)
    {
        return true;
    }

    public boolean checkElementStructure(Field[] attrFields,
                                         int attrFieldCount,
                                         Item[] elemItems, int elemItemCount)
    {
        return true;
    }

    public boolean getStructure(Attribute[] attrs, int attrCount,
                                Node[] elemChildren, int elemChildCount,
                                boolean allowAttributeWhiteSpace,
                                Structure structure)
    {
        // The structure is reset first, so it ends up describing only the given attributes and
        // children, in their given order.
        structure.clear();

        for (int i = 0; i < attrCount; ++i) {
            structure.addAttributeField(attrs[i].name, AnyField.INSTANCE);
        }

        for (int i = 0; i < elemChildCount; ++i) {
            Node child = elemChildren[i];

            // Any node type other than text, comment or processing instruction, an element for
            // instance, becomes a wildcard child item. For example, children text, element,
            // comment give the items text, child node, comment.
            switch (child.getType()) {
                case TEXT:
                    structure.addTextItem();
                    break;

                case COMMENT:
                    structure.addCommentItem();
                    break;

                case PROCESSING_INSTRUCTION:
                    structure.addProcessingInstructionItem();
                    break;

                default:
                    structure.addChildNodeItem(AnyField.INSTANCE);
                    break;
            }
        }

        return true;
    }

    public boolean getStructure(Element elem, boolean allowAttributeWhiteSpace,
                                Structure structure)
    {
        structure.clear();

        // The attribute iterator is fetched only when there is at least one attribute.
        if (elem.getAttributeCount() > 0) {
            Iterator<Attribute> iter = elem.getAttributes();

            while (iter.hasNext()) {
                Attribute attr = iter.next();

                structure.addAttributeField(attr.name, AnyField.INSTANCE);
            }
        }

        // The children come from the element's own sibling chain, not from an array, but they are
        // classified the same way as in the array variant.
        for (Node child = elem.getFirstChild();
                    child != null; child = child.getNextSibling()) {
            switch (child.getType()) {
                case TEXT:
                    structure.addTextItem();
                    break;

                case COMMENT:
                    structure.addCommentItem();
                    break;

                case PROCESSING_INSTRUCTION:
                    structure.addProcessingInstructionItem();
                    break;

                default:
                    structure.addChildNodeItem(AnyField.INSTANCE);
                    break;
            }
        }

        return true;
    }

    public boolean getAttributeStructure(Attribute[] attrs, int attrCount,
                                         Node[] elemChildren,
                                         int elemChildCount,
                                         boolean allowAttributeWhiteSpace,
                                         Structure structure)
    {
        // Attribute-only and element-only requests both get the full structure, because they
        // delegate to getStructure.
        return getStructure(attrs, attrCount, elemChildren, elemChildCount,
                            allowAttributeWhiteSpace, structure);
    }

    public boolean getAttributeStructure(Element elem,
                                         boolean allowAttributeWhiteSpace,
                                         Structure structure)
    {
        return getStructure(elem, allowAttributeWhiteSpace, structure);
    }

    public boolean getElementStructure(Attribute[] attrs, int attrCount,
                                       Node[] elemChildren,
                                       int elemChildCount,
                                       boolean allowAttributeWhiteSpace,
                                       Structure structure)
    {
        return getStructure(attrs, attrCount, elemChildren, elemChildCount,
                            allowAttributeWhiteSpace, structure);
    }

    public boolean getElementStructure(Element elem,
                                       boolean allowAttributeWhiteSpace,
                                       Structure structure)
    {
        return getStructure(elem, allowAttributeWhiteSpace, structure);
    }

    public AttributeType getAttributeType(Field attrField, Name attrName)
    {
        // The name is compared by reference, so only the Name.XML_ID instance itself gets the
        // xml:id type. Every other attribute gets null.
        return (attrName == Name.XML_ID) ?
                    XMLIDAttributeType.INSTANCE : null;
    }

    public ElementType getChildElementType(Field childField, Name childName)
    {
        // Child elements have no type of their own here.
        return null;
    }

    public ElementType getChildElementType(Field childField, Element child)
    {
        return null;
    }

    public Element createInstance(Name elemName, int initialCapacity)
    {
        // Builds a plain Element with the given name.
        return new Element(elemName);
    }

    /**
     * Matches any name.
     */
    protected static final AnyField[] ANY_FIELDS_1 =
    {
        AnyField.INSTANCE
    };
}
