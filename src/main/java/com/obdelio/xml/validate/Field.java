/*
 * An Item naming its field either by a fixed name or a name class, with a label.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

public interface Field extends Item
{
    public Name getFieldName(); 
    public NameClass getFieldNameClass(); 

    public String getFieldLabel(boolean detailed, NamespaceToPrefixes n2p);
}
