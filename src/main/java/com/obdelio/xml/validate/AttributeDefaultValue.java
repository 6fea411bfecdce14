package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * Interface to a class capable of providing a default value for an attribute.
 */
public interface AttributeDefaultValue
{
    /**
     * Returns a default value for attribute attrName of startElement,
     * or null if there is none.
     */
    public String getAttributeDefaultValue(Element startElement,
                                           Name attrName);
}
