/*
 * find runs one traversal and gathers every element whose declared ID-typed attribute, once
 * parsed, equals the searched string; it returns them as an array, or null when there are none. In
 * xpointer mode it also parses the text of simple-typed elements and adds their parent on a match,
 * and it accepts union types that include an ID member. The search string and mode are held in
 * fields only for the duration of find.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.UnionType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * IdFinder traverses the XML document to find the elements that own
 * the searched id in their ID type attribute. It may also search it
 * in a simple type element.
 */
class IdFinder extends ElementHandler {
    private String searchedId;
    private boolean xpointerSearch;
    private ArrayList<Element> elementList;
    
    public IdFinder(Schema schema) {
        super(schema);
    }

    public Element[] find(Element root, Element top,
                          String searchedId, boolean xpointerSearch) {
        this.searchedId = searchedId;
        this.xpointerSearch = xpointerSearch;

        // A fresh list is made per call and dropped before returning, so the handler holds no
        // results between calls.
        this.elementList = new ArrayList<Element>();
        
        this.traverse(root, top);

        int size = this.elementList.size();
        if (size == 0) {
            this.elementList = null;
            return null;
        }

        Element[] result = new Element[size];
        this.elementList.toArray(result);
        
        this.elementList = null;

        return result;
    }

    protected Object handleElement(Element element,
                                   ElementDeclaration elemDecl,
                                   Type elemType) {
        // Undeclared elements are skipped, attributes included.
        if (elemDecl == null) {
            return null;
        }

        if (elemType instanceof ComplexType && element.getAttributeCount() > 0)
        {
            ComplexType complexType = (ComplexType) elemType;

            Iterator attributes = element.getAttributes();
            while (attributes.hasNext()) {
                Attribute attribute = (Attribute) attributes.next();

                AttributeDeclaration attrDecl = null;

                Name attrName = attribute.name;
                if (complexType.containsAttributeField(attrName)) {
                    attrDecl = complexType.getAttributeDeclaration(attrName);
                    if (attrDecl == null) {
                        attrDecl = schema.getAttributeDeclaration(attrName);
                    }
                }

                if (attrDecl == null) {
                    continue;
                }

                DataType attrType = attrDecl.dataType;

                String id = this.toID(attribute.value, attrType, element);
                // searchedId must not be null, and a null id never matches. The first matching
                // attribute adds the element and ends its check, so an element is listed at most
                // once from its attributes.
                if (this.searchedId.equals(id)) {
                    this.elementList.add(element);
                    return null;
                }
            }
        }

        // The attribute branch requires a complex type, so this branch cannot add the same element
        // twice; a match records the parent of the text element, not the element itself.
        if (this.xpointerSearch && (elemType instanceof SimpleType)) {
            SimpleType simpType = (SimpleType) elemType;

            String id = null;

            String value = element.getText();
            if (value != null) {
                id = toID(value, simpType.getDataType(), element);
            }

            if (this.searchedId.equals(id)) {
                this.elementList.add(element.getParentElement());
            }
        }
        
        return null;
    }

    private String toID(String value, DataType dataType, Element element) {
        String id;
        
        // A parse failure leaves id null.
        if (isIDType(dataType)) {
            id = null;
            try {
                id = dataType.valueOf(value, element).toString();
            } catch (InvalidDataException e) {
            }
        } else if (this.xpointerSearch && dataType instanceof UnionType) {
            // In xpointer mode a union qualifies only when some member is an ID type.
            DataType[] memberTypes = ((UnionType) dataType).getMemberTypes();

            boolean idTypeIsMember = false;
            for (DataType memberType : memberTypes) {
                if (isIDType(memberType)) {
                    idTypeIsMember = true;
                    break;
                }
            }
            if (!idTypeIsMember) {
                return null;
            }

            // Members are tried in order and the first one that parses decides, so a value the
            // first member accepts yields null even if the ID member would also accept it.
            id = null;
            for (DataType memberType : memberTypes) {
                try {
                    id = memberType.valueOf(value, element).toString();
                } catch (InvalidDataException e) {
                }

                if (id != null) {
                    if (isIDType(memberType)) {
                    } else {
                        // The first member type that succeeded the
                        // conversion is not the needed IDType.
                        id = null;
                    }

                    break;
                }
            }
        } else {
            id = null;
        }

        return id;
    }

    /**
     * Overridable test that decides which datatypes count as ID.
     */
    protected boolean isIDType(DataType dataType) {
        return dataType instanceof IDType;
    }
}
