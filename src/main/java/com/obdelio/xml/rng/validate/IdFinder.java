/*
 * Finds the elements whose ID-typed attribute equals a given value, using the typed traversal
 * provided by ElementHandler. find stores the searched value and a fresh list, runs the traversal,
 * and returns the matches as an array, or null when there are none. The list is released in both
 * cases. handleElement compares each ID-typed attribute's trimmed value with the searched one.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.SubDocumentType;

import java.util.ArrayList;

final class IdFinder extends ElementHandler
{
    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    private String searchedId;
    private ArrayList<Element> elementList;

    // ---------------------------------------------------------------------
    // Constructors & finalizer
    // ---------------------------------------------------------------------

    public IdFinder(SubDocumentType subDocType)
    {
        // true is passed as ignoreSpace, the same setting IdCollector uses.
        super(subDocType, true);
    }

    // ---------------------------------------------------------------------
    // public 
    // ---------------------------------------------------------------------

    // Either returns an array of sub-elements of rootElement having an
    // attribute whose type is "ID" and whose value is idValue or returns
    // null.

    public Element[] find(Element rootElement, Element validationRoot,
                          String idValue)
    {
        // idValue must be non-null, because handleElement calls equals on it.
        searchedId = idValue;
        elementList = new ArrayList<Element>();

        traverse(rootElement, validationRoot);

        int n = elementList.size();
        if (n == 0) {
            elementList = null;
            return null;
        } else {
            Element[] result = new Element[n];
            elementList.toArray(result);
            elementList = null;
            return result;
        }
    }

    // ---------------------------------------------------------------------
    // protected 
    // ---------------------------------------------------------------------

    // Override ElementHandler. See ElementHandler.

    protected Object handleElement(Element elem, 
                                   ElementType elementType, 
                                   Structure structure)
    {
        for (int i = 0; i < structure.attributeFieldCount; ++i) {
            Name name = structure.attributeNames[i];

            AttributeType at = 
                elementType.getAttributeType(structure.attributeFields[i],
                                             name);

            if (at == null) {
                continue;
            }

            DataType dataType = at.getAttributeDataType();

            if (dataType instanceof IDDataType) {
                String value = elem.getAttribute(name);

                // Only the attribute value is trimmed and the searched value is used as given, so
                // a searched value with surrounding spaces never matches.
                if (searchedId.equals(value.trim())) {
                    elementList.add(elem);
                    // Stopping at the first matching attribute adds each element at most once.
                    break;
                }
            }
        }

        // Returning null makes ElementHandler push this element's frame, so its children are typed
        // as well.
        return null;
    }
}
