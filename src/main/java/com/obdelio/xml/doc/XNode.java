package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.net.URL;
import java.util.Iterator;

/**
 * Abstraction of data model nodes.
 */
public interface XNode extends Comparable<XNode>
{
    /**
     * Node type.
     */
    public enum Type
    {
        TEXT, COMMENT, PROCESSING_INSTRUCTION, DOCUMENT_TYPE_DECLARATION, 
        ELEMENT, DOCUMENT, ATTRIBUTE;

        /**
         * Names are lowercase and hyphenated, not the constant names. Code comparing these strings
         * must use these forms.
         */
        public String toString()
        {
            switch (this) {
            case TEXT:
                return "text";
            case COMMENT:
                return "comment";
            case PROCESSING_INSTRUCTION:
                return "processing-instruction";
            case DOCUMENT_TYPE_DECLARATION:
                return "document-type-declaration";
            case ELEMENT:
                return "element";
            case DOCUMENT:
                return "document";
            case ATTRIBUTE:
                return "attribute";
            default:
                // Unreachable with the current constants. Java still requires a return here,
                // because a switch over an enum without default is not treated as exhaustive. A
                // constant added without a case would print as "???".
                return "???";
            }
        }
    }

    // --
    // Data model accessors.
    // --

    /**
     * Returns the type of this node.
     */
    public Type type();

    /**
     * Returns the document to which this node belongs.
     */
    public XNode document();

    /**
     * Returns the parent node or <code>null</code> if this node has no parent.
     */
    public XNode parent();

    /**
     * Returns the following sibling of this node or <code>null</code> if this
     * node has no following sibling.
     */
    public XNode following();

    /**
     * Returns the preceding sibling of this node or <code>null</code> if this
     * node has no preceding sibling.
     */
    public XNode preceding();

    /**
     * Returns the name of this node.
     */
    public Name name();

    /**
     * Returns the text representing this node.
     */
    public String data();

    /**
     * Returns the map between namespace URIs and namespace prefixes which
     * applies to this node.
     */
    public NamespacePrefixMap namespacePrefixMap();

    //--

    /**
     * Returns the first child of this node or <code>null</code> if this node
     * has no children.
     */
    public XNode firstChild();

    /**
     * Returns the last child of this node or <code>null</code> if this node
     * has no children.
     * 
     * @see #firstChild
     */
    public XNode lastChild();

    //--

    /**
     * Retrieves an attribute value by name.
     * 
     * @return the attribute's value or <code>null</code> if there is no such
     *         attribute.
     */
    public String attributeValue(Name name);

    /**
     * Returns the attributes of this node.
     */
    public Iterator<XNode> attributes();

    //--

    /**
     * Returns <code>true</code> if this node represents the same node as the
     * other node.
     */
    public boolean equals(Object other);

    /**
     * Compares this <code>XNode</code> with another <code>XNode</code>.
     */
    public int compareTo(XNode other);

    /**
     * Returns a deep copy of this node.
     */
    public XNode deepCopy();

    /**
     * Returns the {@link URL URL} of the XML resource from which this node
     * was loaded.
     */
    public URL getSourceURL();

    /**
     * Returns the base URL of this node.
     */
    public URL getBaseURL();

    /**
     * Returns a label suitable for representing this <code>XNode</code> to
     * the user.
     */
    public String getLabel();
}
