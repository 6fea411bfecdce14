/*
 * Models an attribute as a leaf node tied to its owning element. Labels, navigation, URLs and the
 * namespace prefix map all delegate to that element, which is also passed in when the name is
 * formatted. Identity is the pair of element and Name references, not the value, so this matters
 * when attributes are hashed or compared with equals. General ordering goes through Node.compare,
 * while COMPARE_BY_NAME orders by name alone.
 */
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A document attribute node.
 */
public final class Attribute implements Cloneable, XNode {
    /**
     * Owning element; the label, XPath, document and URL methods dereference it, so it must be set
     * before any of them is called.
     */
    public Element element;
    public Name name;
    public String value;

    public Attribute() {
    }
    
    public Attribute(Element element, Name name, String value) {
        this.element = element;
        this.name = name;
        this.value = value;
    }

    /**
     * Shallow copy via Object.clone: the replica shares the same element, name and value
     * references. Since the class implements Cloneable, the catch branch does not run in practice;
     * if it did, null would be returned.
     */
    public Attribute copy() {
        Attribute attribute;

        try {
            attribute = (Attribute) this.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            attribute = null;
        }

        return attribute;
    }

    /**
     * The value is ignored here and in equals: changing value keeps hash and equality, while a
     * distinct Name object that is equal but not identical makes two attributes unequal.
     */
    public int hashCode() {
        return System.identityHashCode(element) ^
            System.identityHashCode(name);
    }

    public boolean equals(Object object) {
        if (object == null || !(object instanceof Attribute)) {
            return false;
        }

        Attribute attribute = (Attribute) object;
        return element == attribute.element && name == attribute.name;
    }

    public String toString() {
        return getLabel();
    }

    public String getLabel() {
        StringBuilder builder = new StringBuilder();
        Element elem = element;
        builder.append(elem.getLabel());
        builder.append("/@");
        builder.append(name.format(true, elem));
        
        return builder.toString();
    }

    public String getShortLabel() {
        StringBuilder builder = new StringBuilder();
        Element elem = element;
        builder.append(elem.getShortLabel());
        builder.append("/@");
        builder.append(name.format(true, elem));
        
        return builder.toString();
    }

    public String getXPath() {
        StringBuilder builder = new StringBuilder();
        Element elem = element;
        builder.append(elem.getXPath());
        builder.append("/@");
        builder.append(name.format(true, elem));

        return builder.toString();
    }

    public XNode.Type type() {
        return XNode.Type.ATTRIBUTE;
    }

    public XNode document() {
        return element.document();
    }

    public XNode parent() {
        return element;
    }

    /**
     * Attributes have no siblings or children in this model, so the navigation methods here return
     * null rather than a node.
     */
    public XNode following() {
        return null;
    }

    public XNode preceding() {
        return null;
    }

    public Name name() {
        return name;
    }

    public String data() {
        return value;
    }

    public NamespacePrefixMap namespacePrefixMap() {
        return element;
    }

    public XNode firstChild() {
        return null;
    }

    public XNode lastChild() {
        return null;
    }

    public String attributeValue(Name name) {
        return null;
    }

    /**
     * Returns null, not an empty iterator, so callers must check before iterating.
     */
    public Iterator<XNode> attributes() {
        return null;
    }

    public int compareTo(XNode anotherNode) {
        return Node.compare(this, anotherNode);
    }

    public XNode deepCopy() {
        return copy();
    }
    
    public URL getSourceURL() {
        return element.getSourceURL();
    }
    
    public URL getBaseURL() {
        return element.getBaseURL();
    }
    
    /**
     * Orders attributes by Name.compareTo alone, ignoring element and value.
     */
    public static final class CompareByName implements Comparator<Attribute> {
	public int compare(Attribute attr1, Attribute attr2) {
	    return attr1.name.compareTo(attr2.name);
	}
    }
    
    public static final CompareByName COMPARE_BY_NAME = new CompareByName();
    
    public static final Attribute[] EMPTY_LIST = new Attribute[0];
}
