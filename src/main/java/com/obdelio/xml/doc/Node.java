package com.obdelio.xml.doc;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.KeyValuePair;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The Node class is the root of the DOM node hierarchy of a
 * {@link Document}.
 *
 * <p>A Node owns a map of {@linkplain #getProperties properties}.
 * Properties are values attached to a node and identified by a
 * {@link Name}.
 *
 * <p>Node is neither synchronized nor thread-safe.
 *
 * @see Tree
 */
public abstract class Node implements XNode, Serializable
{
    /**
     * Type of a node.
     */
    public static enum Type {
        TEXT,

        COMMENT,

        PROCESSING_INSTRUCTION,

        DOCUMENT_TYPE_DECLARATION,

        ELEMENT,

        DOCUMENT;


        @Override
        public String toString()
        {
            String s;

            switch (this) {
                case TEXT:
                    s = "text";
                    break;
                case COMMENT:
                    s = "comment";
                    break;
                case PROCESSING_INSTRUCTION:
                    s = "processing-instruction";
                    break;
                case DOCUMENT_TYPE_DECLARATION:
                    s = "document-type-declaration";
                    break;
                case ELEMENT:
                    s = "element";
                    break;
                case DOCUMENT:
                    s = "document";
                    break;

                default:
                    s = "???";
                    break;
            }

            return s;
        }
    }

    /**
     * An empty list of property names.
     */
    public final static Name[] ALL_PROPERTIES = new Name[0];


    protected Tree parent;

    protected Node previous;
    protected Node next;

    /** Possible values:
     *
     * <ul>
     * <li>UNSET</li>
     * <li>FALSE</li>
     * <li>TRUE</li>
     * </ul>
     */
    protected transient byte readOnly = UNSET;

    protected transient IdentityLinearHashtable<Name,Object> properties;

    protected transient Object[] listenerData;

    protected static final byte UNSET = -1;

    protected static final byte FALSE = 0;

    protected static final byte TRUE = 1;


    public final static Node[] EMPTY_LIST = new Node[0];


    protected Node()
    {
    }


    /** Returns a copy of this node.
     *
     * @return A detached node which corresponds to (but is not
     * equal to) this node.  It can be reattached to a new parent, possibly
     * belonging to a different document.  But it does not keep references to
     * its old parent and siblings.
     *
     * @see XNode#deepCopy
     */
    public abstract Node copy();


    /** Copies the non-transient properties of this node into the specified
     * copy.
     *
     * @see #copy
     */
    public final void copyProperties(Node copy)
    {
        // The read-only flag is kept outside the property table, so it is copied separately and
        // always carried over.
        copy.readOnly = this.readOnly;

        if (this.properties == null) {
            copy.properties = null;
        } else {
            // Properties whose local name starts with "__" are not copied.

            IdentityLinearHashtable<Name,Object> tmp = null;
            // The key/value table is flat: even slots hold keys, odd slots the matching values,
            // and empty slots have a null key.
            Object[] key_values = this.properties.getKeyValueTable();
            for (int i = 0, k = key_values.length; i < k; i += 2) {
                Name name = (Name) key_values[i];
                if (name != null && !name.localPart.startsWith("__")) {
                    if (tmp == null) {
                        tmp = new IdentityLinearHashtable<Name,Object>(1);
                    }
                    tmp.put(name, key_values[i+1]);
                }
            }
            // tmp stays null when every property was skipped, so the copy ends up with no table at
            // all instead of an empty one.
            copy.properties = tmp;
        }
    }


    /**
     * Returns the node's type.
     */
    public abstract Type getType();


    /**
     * Returns this node's document or null if the node is detached or does
     * not belongs to a document.
     */
    public Document getDocument()
    {
        return parent == null ? null : parent.getDocument();
    }


    public final Tree getParent()
    {
        return parent;
    }


    public final Node getPreviousSibling()
    {
        return previous;
    }


    public final Node getNextSibling()
    {
        return next;
    }


    /**
     * index must be below the current listener count; an out-of-range index throws
     * ArrayIndexOutOfBoundsException, and a node with no listener data throws
     * NullPointerException.
     */
    public final void setDocumentListenerData(int index, Object data)
    {
        // No size check.

        listenerData[index] = data;
    }


    public final Object getDocumentListenerData(int index)
    {
        // No size check.

        return listenerData[index];
    }


    public final int indexOfDocumentListenerData(Object data)
    {
        int index = -1;
        // Compares by identity, not equals, and throws NullPointerException when listenerData is
        // null.
        for (int i = 0, k = listenerData.length; i < k; ++i) {
            if (listenerData[i] == data) {
                index = i;
                break;
            }
        }

        return index;
    }



    /**
     * Sets the value of the specified property.
     *
     * <p>Notifies the document of this node, if any, of the change.
     *
     * @return The previous value of the property, or null.
     *
     * @see #removeProperty
     */
    public final Object putProperty(Name name, Object value)
    {
        Object old_value;

        // READ_ONLY_PROPERTY is never stored in the table; it maps to the readOnly byte. The value
        // must be a Boolean, or the cast throws; a null value throws NullPointerException.
        if (name == Constants.READ_ONLY_PROPERTY) {
            switch (this.readOnly) {
                case FALSE:
                    old_value = Boolean.FALSE;
                    break;
                case TRUE:
                    old_value = Boolean.TRUE;
                    break;
                case UNSET:
                default:
                    old_value = null;
                    break;
            }

            this.readOnly = ((Boolean) value).booleanValue() ? TRUE : FALSE;
        } else {
            if (this.properties == null) {
                this.properties = new IdentityLinearHashtable<Name,Object>(1);
            }
            old_value = this.properties.put(name, value);
        }

        // The change event is fired even when the new value equals the old one.
        Document doc = getDocument();
        if (doc != null) {
            doc.firePropertyChanged(this, name, old_value, value);
        }

        return old_value;
    }


    /**
     * Removes the specified property.
     *
     * <p>Notifies the document of this node, if any, when a property has
     * actually been removed.
     *
     * @return The previous value of the property, or null.
     *
     * @see #putProperty
     */
    public final Object removeProperty(Name name)
    {
        Object old_value = null;

        if (name == Constants.READ_ONLY_PROPERTY) {
            switch (this.readOnly) {
                case FALSE:
                    old_value = Boolean.FALSE;
                    this.readOnly = UNSET;
                    break;
                case TRUE:
                    old_value = Boolean.TRUE;
                    this.readOnly = UNSET;
                    break;
                case UNSET:
                default:
                    break;
            }
        } else if (this.properties != null) {
            old_value = this.properties.remove(name);
            // An emptied table is released so that a null table keeps meaning "no properties",
            // which other methods test for.
            if (old_value != null && this.properties.size() == 0) {
                this.properties = null;
            }
        }

        // Removing a property that was not set fires no event, since old_value is null then.
        if (old_value != null) {
            Document doc = getDocument();
            if (doc != null) {
                doc.firePropertyChanged(this, name, old_value, null);
            }
        }

        return old_value;
    }


    /**
     * Removes some or all of the properties associated with this node.
     *
     * @param names Names of the properties to remove.  May be
     * {@link #ALL_PROPERTIES} to remove all of the properties.
     *
     * @param imported Not used by this implementation.
     *
     * @see #putProperty
     * @see #removeProperty
     */
    public void removeProperties(Name[] names, boolean imported)
    {
        // Identity comparison: only the ALL_PROPERTIES constant itself means "all", not just any
        // empty array.
        if (names == ALL_PROPERTIES) {
            // A snapshot of the names is taken first because removeProperty may discard the table
            // while iterating.
            names = getPropertyNames();
        }

        for (Name name : names) {
            removeProperty(name);
        }
    }


    public final boolean hasProperty(Name name)
    {
        if (name == Constants.READ_ONLY_PROPERTY) {
            return (this.readOnly != UNSET);
        } else {
            return this.properties == null ? false
                                           : this.properties.containsKey(name);
        }
    }


    /**
     * Returns the value of the specified property.
     *
     * @param name Name of the desired property.
     *
     * @return The value of the desired property, or null if this property is
     * not set.
     *
     * @see #getProperties()
     * @see #lookupProperty
     */
    public final Object getProperty(Name name)
    {
        if (name == Constants.READ_ONLY_PROPERTY) {
            Object value;

            switch (this.readOnly) {
                case FALSE:
                    value = Boolean.FALSE;
                    break;
                case TRUE:
                    value = Boolean.TRUE;
                    break;
                case UNSET:
                default:
                    value = null;
                    break;
            }

            return value;
        } else {
            return this.properties == null ? null : this.properties.get(name);
        }
    }


    // Counts also READ_ONLY_PROPERTY if set on this node.
    public final int getPropertyCount()
    {
        int count = 0;

        if (this.readOnly != UNSET) {
            ++count;
        }

        if (this.properties != null) {
            count += this.properties.size();
        }

        return count;
    }


    // READ_ONLY_PROPERTY, if set on this node, comes last.
    public final Name[] getPropertyNames()
    {
        int count = 0;

        // The table keys fill slots 0..size-1 and READ_ONLY_PROPERTY takes the last slot. Example:
        // 2 table entries plus a set flag give an array of 3 with the flag name at index 2.
        if (this.properties != null) {
            count += this.properties.size();
        }

        if (this.readOnly != UNSET) {
            ++count;
        }

        if (count == 0) {
            return Name.EMPTY_LIST;
        }

        Name[] names = new Name[count];

        if (this.properties != null) {
            this.properties.copyKeysInto(names);
        }

        if (this.readOnly != UNSET) {
            names[count-1] = Constants.READ_ONLY_PROPERTY;
        }

        return names;
    }


    public final Iterator<KeyValuePair<Name,Object>> getProperties()
    {
        // A shared empty iterator is returned when nothing is set; since its delegate array is
        // empty, hasNext is always false and it is safe to share.
        if (this.readOnly == UNSET && this.properties == null) {
            return NO_PROPERTY_ITERATOR;
        }

        PropertyIterator iterator = new PropertyIterator();

        if (this.readOnly != UNSET) {
            iterator.add(Constants.READ_ONLY_PROPERTY,
                         this.readOnly == TRUE ? Boolean.TRUE : Boolean.FALSE);
        }

        if (this.properties != null) {
            iterator.add(this.properties.entries());
        }

        return iterator;
    }


    /**
     * Chains single properties and whole iterators into one sequence. A delegate iterator is
     * assumed non-empty when added: an empty one would make hasNext return false and hide the
     * delegates after it.
     */
    protected final static class PropertyIterator
                                    implements Iterator<KeyValuePair<Name,Object>>
    {
        private Object[] delegates;
        private int current;


        public PropertyIterator()
        {
            this.delegates = new Object[0];
            this.current = 0;
        }


        public void add(Name name, Object value)
        {
            this.delegates = ArrayUtil.append(delegates,
                                              new KeyValuePair<Name,Object>(name, value));
        }


        public void add(Iterator<KeyValuePair<Name,Object>> iterator)
        {
            this.delegates = ArrayUtil.append(delegates, iterator);
        }


        public boolean hasNext()
        {
            if (current >= delegates.length) {
                return false;
            }

            Object delegate = this.delegates[current];
            return (delegate instanceof Iterator)
                        ? ((Iterator<KeyValuePair<Name,Object>>) delegate).hasNext()
                        : true;
        }


        public KeyValuePair<Name,Object> next()
        {
            KeyValuePair<Name,Object> property;

            if (current >= delegates.length) {
                throw new NoSuchElementException();
            }

            Object delegate = this.delegates[current];
            if (delegate instanceof Iterator) {
                Iterator<KeyValuePair<Name,Object>> iterator
                                      = (Iterator<KeyValuePair<Name,Object>>) delegate;
                property = iterator.next();
                // Move past an iterator delegate as soon as it is exhausted, so hasNext can look
                // at the next delegate without peeking ahead.
                if (!iterator.hasNext()) {
                    ++current;
                }
            } else {
                property = (KeyValuePair<Name,Object>) delegate;
                ++current;
            }

            return property;
        }


        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    protected final static PropertyIterator NO_PROPERTY_ITERATOR = new PropertyIterator();


    public final Object lookupProperty(Name name)
    {
        // Inherited lookup: the first non-null value found from this node up through its ancestors
        // wins.
        Node node = this;

        if (name == Constants.READ_ONLY_PROPERTY) {
            // An explicit FALSE on a nearer node overrides a TRUE set on an ancestor, and the
            // other way round.
            while (node != null) {
                switch (node.readOnly) {
                    case FALSE:
                        return Boolean.FALSE;
                    case TRUE:
                        return Boolean.TRUE;
                    case UNSET:
                    default:
                        node = node.parent;
                        break;
                }
            }
        } else {
            while (node != null) {
                if (node.properties != null) {
                    Object value = node.properties.get(name);
                    if (value != null) {
                        return value;
                    }
                }

                node = node.parent;
            }
        }

        return null;
    }


    /**
     * Tells whether the node is editable.
     *
     * <p>Nodes explicitly set to be readonly and which descendants are by
     * default considered to be readonly too. So even if <code>this</code> is
     * deemed readonly, a child of <code>this</code> may have been tagged as
     * readwrite.
     *
     * <p> Note This method is faster and more convenient than calling
     * <code>lookupProperty(Constants.READ_ONLY_PROPERTY)</code>.
     *
     * @see #isReadOnly()
     * @see #putProperty
     * @see Constants#READ_ONLY_PROPERTY
     */
    public final boolean isEditable()
    {
        // The nearest explicit read-only setting decides; with none on the whole ancestor chain
        // the node is editable.
        Node node = this;

        while (node != null) {
            switch (node.readOnly) {
                case FALSE:
                    return true;
                case TRUE:
                    return false;
                case UNSET:
                default:
                    node = node.parent;
                    break;
            }
        }

        return true;
    }


    /**
     * Only this node's own flag counts; inherited read-only state is ignored, unlike isEditable.
     */
    public final boolean isReadOnly()
    {
        return (readOnly == TRUE);
    }


    public final Inclusion getInclusion()
    {
        return properties == null ? null : (Inclusion)
                            properties.get(Constants.INCLUSION_PROPERTY);
    }


    /**
     * @return An inclusion or null if an inclusion is not found.
     */
    public final Inclusion lookupInclusion()
    {
        return lookupInclusion(null);
    }


    /**
     * @param inclusion_node A size 1 array receiving the node holding the
     * inclusion. May be null.
     *
     * @return An inclusion or null if an inclusion is not found.
     */
    public final Inclusion lookupInclusion(Node[] inclusion_node)
    {
        Node node = this;

        while (node != null) {
            if (node.properties != null) {
                Inclusion incl = (Inclusion)
                                 node.properties.get(Constants.INCLUSION_PROPERTY);
                if (incl != null) {
                    if (inclusion_node != null) {
                        inclusion_node[0] = node;
                    }

                    return incl;
                }
            }

            node = node.parent;
        }

        return null;
    }


    /**
     * Tests whether both nodes carry the same inclusion property.
     */
    public final static boolean sameInclusion(Node node1, Node node2)
    {
        // A node without its own inclusion never matches, even another node without one.
        // Inclusions are compared by identity.
        if (node1 == null || node2 == null) {
            return false;
        }

        Inclusion incl1 = (Inclusion) node1.getProperty(Constants.INCLUSION_PROPERTY);
        if (incl1 == null) {
            return false;
        }

        Inclusion incl2 = (Inclusion) node2.getProperty(Constants.INCLUSION_PROPERTY);
        if (incl2 == null) {
            return false;
        }

        return (incl1 == incl2);
    }


    /**
     * Tests whether the range of sibling nodes delimited by the two
     * specified nodes can be replaced without splitting an inclusion.
     */
    public final static boolean canReplace(Node oldChild, Node newChild)
    {
        // Both nodes must be siblings under the same parent. The range is invalid if a node just
        // outside it shares an inclusion with the node at its edge, since replacing the range
        // would split that inclusion.
        Tree parent = oldChild.getParent();
        if (parent == null || newChild.getParent() != parent) {
            return false;
        }

        // Make sure oldChild comes before newChild.

        boolean needSwap = true;

        // Forward scan from oldChild; if newChild is never reached, it must come earlier, so the
        // two are swapped.
        for (Node child = oldChild; child != null; child = child.getNextSibling()) {
            if (child == newChild) {
                needSwap = false;
                break;
            }
        }

        if (needSwap) {
            Node tmp = oldChild;

            oldChild = newChild;
            newChild = tmp;
        }

        Node prev = oldChild.getPreviousSibling();
        if (sameInclusion(oldChild, prev)) {
            return false;
        }

        Node next = newChild.getNextSibling();
        if (sameInclusion(newChild, next)) {
            return false;
        }

        return true;
    }


    /**
     * Tests whether a node can be inserted before the specified child
     * without splitting an inclusion.
     */
    public final static boolean canInsertBefore(Node child)
    {
        // A null child means appending at the end, which cannot split an inclusion.
        if (child == null) {
            return true;
        }

        Node prev = child.getPreviousSibling();
        if (sameInclusion(child, prev)) {
            return false;
        }

        return true;
    }


    public final URL getSourceURL()
    {
        return (URL) lookupProperty(Constants.SOURCE_URL_PROPERTY);
    }


    public final URL getBaseURL()
    {
        return doGetBaseURL(null);
    }


    public final URL doGetBaseURL(URL root_source_url)
    {
        URL base_url = null;

        // The nearest node that yields a URL wins: an xml:base attribute, a document base, or
        // failing those a node's own source URL.
        for (Node node = this; node != null; node = node.getParent()) {
            switch (node.getType()) {
                case DOCUMENT:
                    // root_source_url, when given, replaces the document's own base, including any
                    // XHTML base element.
                    if (root_source_url == null) {
                        base_url = getDocumentBaseURL((Document) node);
                    } else {
                        base_url = root_source_url;
                    }
                    break;

                case ELEMENT:
                    {
                        Element elem = (Element) node;
                        String str = elem.getAttribute(Name.XML_BASE);

                        if (str != null) {
                            // A catalog mapping of the xml:base value replaces the value as an
                            // absolute URL, with no resolution against a base.
                            String mapped = XMLCatalogs.resolveURI(str);
                            if (mapped != null) {
                                try {
                                    base_url = URLUtil.createURL(mapped);
                                } catch (MalformedURLException ignored) {
                                }
                            } else {
                                // A relative xml:base is resolved first against the element's own
                                // source URL, then against the parent's base URL. The recursion
                                // reaches the same ancestors as the outer loop but resolves
                                // against their effective base.
                                URL source_url = (URL) node.getProperty(Constants.SOURCE_URL_PROPERTY);
                                try {
                                    base_url = URLUtil.createURL(source_url, str);
                                } catch (MalformedURLException ignored) {
                                }
                                if (base_url == null) {
                                   Tree parent = node.getParent();
                                   if (parent != null) {
                                       URL parent_url = parent.doGetBaseURL(root_source_url);
                                       if (parent_url != null) {
                                           try {
                                               base_url = URLUtil.createURL(parent_url, str);
                                           } catch (MalformedURLException ignored) {
                                           }
                                       }
                                   }
                                }
                            }
                        }
                    }
                    break;
            }

            if (base_url == null) {
                base_url = (URL) node.getProperty(Constants.SOURCE_URL_PROPERTY);
            }

            if (base_url != null) {
                break;
            }
        }

        return base_url;
    }


    // Honors the XHTML html/head/base element, if any.
    private final static URL getDocumentBaseURL(Document doc)
    {
        URL base_url = null;

        URL source_url = (URL) doc.getProperty(Constants.SOURCE_URL_PROPERTY);

        Element root = doc.getRootElement();
        // Only checked when the root is html and its first child element is head; the first base
        // child of head is used, and its href is resolved against the document source URL.
        if (root != null && root.getName() == Name.HTML) {
            Element head = root.getChildElement(0);
            if (head != null && head.getName() == Name.get(Namespace.XHTML, "head")) {
                Element base = null;

                Name base_name = Name.get(Namespace.XHTML, "base");
                for (Node node = head.getFirstChild(); node != null;
                     node = node.getNextSibling()) {
                    if (node.getType() == Node.Type.ELEMENT &&
                        ((Element) node).getName() == base_name) {

                        base = (Element) node;
                        break;
                    }
                }

                if (base != null) {
                    String value = base.getAttribute(Name.get("href"));
                    if (value != null) {
                        value = value.trim();
                        if (value.length() > 0) {
                            try {
                                base_url = URLUtil.createURL(source_url, value);
                            } catch (MalformedURLException ignored) {
                            }
                        }
                    }
                }
            }
        }

        if (base_url == null) {
            base_url = source_url;
        }

        return base_url;
    }


    public final Element getParentElement()
    {
        return parent != null && parent.getType() == Type.ELEMENT ?
               (Element) parent : null;
    }


    public final Element getPreviousElement()
    {
        for (Node previous = this.previous; previous != null;
                                            previous = previous.previous) {
            if (previous.getType() == Node.Type.ELEMENT) {
                return (Element) previous;
            }
        }

        return null;
    }


    public final Element getNextElement()
    {
        for (Node next = this.next; next != null;
                                    next = next.next) {
            if (next.getType() == Node.Type.ELEMENT) {
                return (Element) next;
            }
        }

        return null;
    }


    /**
     * Tests whether <code>this</code> is an ancestor of the specified node.
     *
     * @param node The node to test for being a descendant of
     * <code>this</code>.
     *
     * @return True if <code>this</code> is an ancestor of <code>node</code>.
     * Returns true if <code>this == node</code>.
     *
     * @see #isDescendantOf
     */
    public final boolean isAncestorOf(Node node)
    {
        for (; node != null; node = node.parent) {
            if (node == this) {
                return true;
            }
        }

        return false;
    }


    /**
     * Tests whether <code>this</code> is a descendant of the specified node.
     *
     * @param node The node to test for being an ancestor of
     * <code>this</code>.
     *
     * @return True if <code>this</code> is a descendant of
     * <code>node</code>. Returns true if <code>this == node</code>.
     *
     * @see #isAncestorOf
     */
    public final boolean isDescendantOf(Node node)
    {
        for (Node tmp = this; tmp != null; tmp = tmp.parent) {
            if (tmp == node) {
                return true;
            }
        }

        return false;
    }


    /**
     * Finds the lowest common ancestor of two nodes.
     *
     * @param node A node.
     *
     * @return A common ancestor of <code>this</code> and
     * <code>node</code>, or null if <code>this</code> and the specified
     * <code>node</code> do not have a common ancestor.
     */
    public final Node findCommonAncestor(Node node)
    {
        // Tries this node first, then each ancestor of node in turn, nearest first, so the first
        // match is the lowest common ancestor.
        if (this.isAncestorOf(node)) {
            // Includes this == node.

            return this;
        } else {
            for (Node ancestor = node; ancestor != null;
                                       ancestor = ancestor.parent) {
                if (ancestor.isAncestorOf(this)) {
                    return ancestor;
                }
            }

            return null;
        }
    }


    /**
     * Returns the first sibling preceding this node, or null if this node
     * has no previous sibling.
     */
    public final Node getFirstSibling()
    {
        // Returns null, not this node, when this node is already first.
        Node sibling = this.previous;

        if (sibling != null) {
            while (sibling.previous != null) {
                sibling = sibling.previous;
            }
        }

        return sibling;
    }


    /**
     * Returns the last sibling following this node, or null if this node
     * has no next sibling.
     */
    public final Node getLastSibling()
    {
        // Returns null, not this node, when this node is already last.
        Node sibling = this.next;

        if (sibling != null) {
            while (sibling.next != null) {
                sibling = sibling.next;
            }
        }

        return sibling;
    }


    public final boolean isSiblingOf(Node node)
    {
        // Two detached nodes are never siblings, even though both parents are null.
        return (this.parent != null && this.parent == node.parent);
    }


    // Helper methods to be overriden in sub-classes.

    /** Returns the user-displayable label of this node -- by default, the
     * full absolute path.
     *
     * <p>The path is composed of the names of the elements between
     * <code>this</code> and the root document node of which
     * <code>this</code> is a descendant, and is delimited by a forward slash
     * (/).
     *
     * <p><code>toString</code> returns the value of this method.
     *
     * @see #getShortLabel()
     * @see #getXPath()
     */
    @Override
    public java.lang.String toString()
    {
        return getLabel();
    }


    public String getLabel()
    {
        StringBuilder path = new StringBuilder();

        Node.Type type = getType();
        Tree tree;
        boolean want_separator;

        switch (type) {
            case ELEMENT:
                want_separator = false;
                tree = (Tree) this;
                break;

            case DOCUMENT:
                return "/";

            default:
                path.append('#');
                path.append(type.toString());

                want_separator = true;
                tree = parent;
                break;
        }

        // Ancestor element names are inserted at the front, so the path is built from the node up
        // to the root. The document node adds only a leading separator. Example: a comment in p
        // under body gives "/body/p/#comment".
        for (; tree != null; tree = tree.parent) {
            if (want_separator) {
                path.insert(0, '/');
            } else {
                want_separator = true;
            }

            if (tree.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) tree;
                path.insert(0, elem.getName().format(false, elem));
            }
        }

        return path.toString();
    }


    /** Returns a user-displayable short label.
     *
     * Does not use the names of the ancestors other than the parent.
     *
     * @see #getLabel()
     * @see #getXPath()
     */
    public String getShortLabel()
    {
        Node.Type type = getType();

        String path = null;

        switch (type) {
            case ELEMENT:
                Element elem = (Element) this;
                path = elem.getName().format(false, elem);
                break;

            case DOCUMENT:
                path = "/";
                break;

            default:
                StringBuilder buf = new StringBuilder();

                buf.append('#');
                buf.append(type.toString());

                // A node directly under the document gets a "/" prefix; a detached node gets no
                // prefix.
                if (this.parent != null) {
                    if (this.parent.getType() == Node.Type.ELEMENT) {
                        Element parent_elem = (Element) this.parent;
                        buf.insert(0, parent_elem.getName().format(false, parent_elem));
                    } else {
                        buf.insert(0, '/');
                    }
                }
                path = buf.toString();
                break;
        }

        return path;
    }


    public String getXPath()
    {
        StringBuilder xpath = new StringBuilder();

        Node.Type type = getType();
        Tree tree;
        boolean want_separator;

        switch (type) {
            case ELEMENT:
                want_separator = false;
                tree = (Tree) this;
                break;

            case DOCUMENT:
                return "/";

            default:
                xpath.append(type.toString());
                if (type == Node.Type.PROCESSING_INSTRUCTION) {
                    String target = ((ProcessingInstruction) this).getTarget();
                    // The PI target is quoted with double quotes unless it contains one, in which
                    // case single quotes are used.
                    int quote = (target.indexOf('"') < 0) ? '"' : '\'';
                    xpath.append('(');
                    xpath.append((char) quote);
                    xpath.append(target);
                    xpath.append((char) quote);
                    xpath.append(')');
                } else {
                    xpath.append("()");
                }

                // getPosition returns 0 only for a detached node, and then the index predicate is
                // left out.
                int position = getPosition();
                if (position > 0) {
                    xpath.append('[');
                    xpath.append(position);
                    xpath.append(']');
                }

                want_separator = true;
                tree = parent;
                break;
        }

        for (; tree != null; tree = tree.parent) {
            if (want_separator) {
                xpath.insert(0, '/');
            } else {
                want_separator = true;
            }

            if (tree.getType() == Node.Type.ELEMENT) {
                int position = tree.getPosition();
                if (position > 0) {
                    // Inserted in reverse order at the front so the text reads "[position]" before
                    // the element name is prepended.
                    xpath.insert(0, ']');
                    xpath.insert(0, position);
                    xpath.insert(0, '[');
                }

                Element elem = (Element) tree;
                xpath.insert(0, elem.getName().format(true, elem));
            }
        }

        return xpath.toString();
    }


    public int getPosition()
    {
        if (parent == null) {
            return 0;
        }

        // One-based index among preceding siblings of the same type; elements must also share the
        // name, and PIs the target.
        int count = 1;

        Node.Type type = getType();
        Name name = type == Node.Type.ELEMENT ?
                    ((Element) this).getName() : null;
        String target = type == Node.Type.PROCESSING_INSTRUCTION ?
                        ((ProcessingInstruction) this).getTarget() : null;

        for (Node sibling = this.previous; sibling != null;
                                           sibling = sibling.previous) {
            // Element names are compared by identity, which assumes Name instances are shared, as
            // with Name.get.
            if (sibling.getType() == type &&
                (name == null || ((Element) sibling).getName() == name) &&
                (target == null || ((ProcessingInstruction) sibling).getTarget().equals(target))) {
                ++count;
            }
        }

        return count;
    }


    // XNode

    @Override
    public XNode.Type type()
    {
        XNode.Type t;

        switch (getType()) {
            case DOCUMENT:
                t = XNode.Type.DOCUMENT;
                break;
            case TEXT:
                t = XNode.Type.TEXT;
                break;
            case COMMENT:
                t = XNode.Type.COMMENT;
                break;
            case PROCESSING_INSTRUCTION:
                t = XNode.Type.PROCESSING_INSTRUCTION;
                break;
            case DOCUMENT_TYPE_DECLARATION:
                t = XNode.Type.DOCUMENT_TYPE_DECLARATION;
                break;
            case ELEMENT:
                t = XNode.Type.ELEMENT;
                break;
            // Unreachable for the current enum constants; a type added later would map to
            // DOCUMENT.
            default:
                t = XNode.Type.DOCUMENT;
                break;
        }

        return t;
    }

    @Override
    public XNode document()
    {
        return getDocument();
    }

    @Override
    public XNode parent()
    {
        return parent;
    }

    @Override
    public XNode following()
    {
        return next;
    }

    @Override
    public XNode preceding()
    {
        return previous;
    }

    @Override
    public Name name()
    {
        return null;
    }

    @Override
    public String data()
    {
        return null;
    }

    @Override
    public NamespacePrefixMap namespacePrefixMap()
    {
        return parent == null ? null : parent.namespacePrefixMap();
    }

    @Override
    public XNode firstChild()
    {
        return null;
    }

    @Override
    public XNode lastChild()
    {
        return null;
    }

    @Override
    public String attributeValue(Name name)
    {
        return null;
    }

    @Override
    public Iterator<XNode> attributes()
    {
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is identity; it returns false for non-Node XNode objects even when they are the
        // same instance, which cannot happen.
        if (obj == null || !(obj instanceof Node)) {
            return false;
        } else {
            return this == obj;
        }
    }

    @Override
    public int compareTo(XNode xn)
    {
        return Node.compare(this, xn);
    }

    /**
     * Compares two nodes in document order.
     *
     * <ul>
     * <li>A document node precedes any other node of the same document.</li>
     * <li>An attribute node follows its parent element and precedes its
     * children. Attributes of the same element are ordered by
     * {@linkplain Name name}.</li>
     * <li>Nodes not having a common ancestor are ordered by their
     * documents.</li>
     * </ul>
     */
    static final int compare(XNode node1, XNode node2)
    {
        int result = 0;
        XNode.Type type1 = node1.type();

        switch (type1) {
            case DOCUMENT:
                {
                    // node1 is before any other node in node2's document.

                    XNode.Type type2 = node2.type();
                    if (type2 == XNode.Type.DOCUMENT) {
                        // Two different documents are ordered by source URL, or by identity when
                        // neither has one.
                        result = node1 == node2 ? 0 : compareDocuments((Document) node1, (Document) node2);
                    } else {
                        Document doc2 = (Document) node2.document();
                        result = node1 == doc2 ? -1 : compareDocuments((Document) node1, doc2);
                    }
                }
                break;

            case ATTRIBUTE:
                {
                    XNode.Type type2 = node2.type();

                    if (type2 == XNode.Type.DOCUMENT) {
                        Document doc1 = (Document) node1.document();
                        result = doc1 == node2 ? 1 : compareDocuments(doc1, (Document) node2);

                    } else if (type2 == XNode.Type.ATTRIBUTE) {
                        XNode parent1 = node1.parent();
                        XNode parent2 = node2.parent();

                        if (parent1 == parent2) {
                            // Sibling attributes are ordered by name; attributes of different
                            // elements take the order of their elements.
                            result = node1.name().compareTo(node2.name());
                        } else {
                            result = compare(parent1, parent2);
                        }

                    } else {
                        // node1 follows its parent element.

                        XNode parent1 = node1.parent();
                        // An attribute comes just after its own element and before that element's
                        // children, so it compares as greater than the element itself; otherwise
                        // the element stands in for the attribute.
                        result = parent1 == node2 ? 1 : compare(parent1, node2);
                    }
                }
                break;

            default:
                {
                    XNode.Type type2 = node2.type();

                    if (type2 == XNode.Type.DOCUMENT) {
                        Document doc1 = (Document) node1.document();
                        result = doc1 == node2 ? 1 : compareDocuments(doc1, (Document) node2);

                    } else if (type2 == XNode.Type.ATTRIBUTE) {
                        // node2 follows its parent element.

                        XNode parent2 = node2.parent();
                        // Mirror of the attribute case: a node compared with its own attribute
                        // comes first, otherwise the attribute's element stands in for it.
                        result = node1 == parent2 ? -1 : compare(node1, parent2);

                    } else if (node1 == node2) {
                        result = 0;

                    } else {
                        // Checked before the common-ancestor search because that search starts
                        // above node1 and would never match node1 itself.
                        for (XNode ancestor2 = node2.parent(); ancestor2 != null;
                                               ancestor2 = ancestor2.parent()) {
                            if (ancestor2 == node1) {
                                // node1 is an ancestor of node2.
                                return -1;
                            }
                        }

                        // Find the lowest ancestor of node2 (possibly node2
                        // itself) which is also an ancestor of node1.

                        XNode child2 = null;
                        // Walks up from node2, keeping in child2 the ancestor just below the
                        // current one, and for each candidate walks up from node1 keeping child1
                        // likewise. When a shared ancestor is found, child1 and child2 are its two
                        // children on the paths to node1 and node2.
                        for (XNode ancestor2 = node2; ancestor2 != null;
                                               ancestor2 = ancestor2.parent()) {
                            boolean common = false;
                            XNode child1 = node1;
                            for (XNode ancestor1 = node1.parent(); ancestor1 != null;
                                                   ancestor1 = ancestor1.parent()) {
                                if (ancestor1 == ancestor2) {
                                    common = true;
                                    break;
                                }
                                child1 = ancestor1;
                            }

                            if (common) {
                                // child2 is still null only on the first pass, when ancestor2 is
                                // node2 itself, so node2 is a strict ancestor of node1 and comes
                                // first.
                                if (child2 == null) {
                                    // node2 is an ancestor of node1.
                                    return 1;
                                }

                                // child1 and child2 are siblings.
                                for (XNode sibling = child2.following(); sibling != null;
                                                     sibling = sibling.following()) {
                                    if (sibling == child1) {
                                        return 1;
                                    }
                                }
                                return -1;
                            }

                            child2 = ancestor2;
                        }

                        // The two nodes have no common ancestor.

                        Document doc1 = (Document) node1.document();
                        Document doc2 = (Document) node2.document();

                        if (doc1 == null && doc2 == null) {
                            // Both nodes are detached and unrelated, so identity hash codes give
                            // an arbitrary order; it is not guaranteed consistent with equals, and
                            // the subtraction can overflow for distant hash codes.
                            result = System.identityHashCode(node1) -
                                     System.identityHashCode(node2);
                        } else {
                            result = compareDocuments(doc1, doc2);
                        }
                    }
                }
                break;
        }

        return result;
    }


    /**
     * Compares two documents.
     */
    private final static int compareDocuments(Document doc1, Document doc2)
    {
        if (doc1 == doc2) {
            return 0;
        }

        URL url1 = (doc1 == null) ? null : doc1.getSourceURL();
        URL url2 = (doc2 == null) ? null : doc2.getSourceURL();

        if (url1 == null && url2 == null) {
            // Neither document has a source URL, so the order falls back to identity hash codes;
            // subtraction of two ints can overflow and flip the sign.
            return System.identityHashCode(doc1) -
                   System.identityHashCode(doc2);
        }

        // A document without a source URL sorts as the empty string, so it precedes any document
        // that has one.
        String s1 = (url1 == null) ? "" : url1.toExternalForm();
        String s2 = (url2 == null) ? "" : url2.toExternalForm();

        return s1.compareTo(s2);
    }


    @Override
    public XNode deepCopy()
    {
        return copy();
    }


    /**
     * True only when the node has no parent and no siblings.
     */
    final boolean isDetached()
    {
        return parent == null && next == null && previous == null;
    }


    final void setAttached(Tree p, Node prev, Node nex)
    {
        this.parent = p;
        this.previous = prev;
        this.next = nex;

        // Attaching assumes p is not null; the listener slots are sized from the document's
        // current listener count.
        Document doc = p.getDocument();
        if (doc != null) {
            setDocument(doc,
                        doc.isNotifyDisabled(),
                        doc.getDocumentListenerCount(true));
        }
    }


    final void setDetached()
    {
        this.parent = null;
        this.previous = null;
        this.next = null;

        // parent was just cleared, so getDocument always returns null here and setDocument is
        // never called from this method.
        Document old_doc = getDocument();
        if (old_doc != null) {
            setDocument(null, false, -1);
        }
    }


    /**
     * Allocates the document listener data of this node, unless
     * notifications are disabled or the document is null.
     */
    void setDocument(Document doc,
                     boolean notify_disabled,
                     int listenerCount)
    {
        // When notifications are disabled or the document is null, listenerData is left as it was,
        // not cleared.
        if (!notify_disabled && doc != null) {
            if (listenerCount > 0) {
                listenerData = new Object[listenerCount];
            } else {
                listenerData = null;
            }
        }
    }


    /**
     * Grows listenerData by one slot. When first is true the new slot is prepended at index 0, so
     * every existing index shifts up by one; otherwise it is appended at the end.
     */
    final void listenerAdded(boolean first)
    {
        if (listenerData == null) {
            listenerData = new Object[1];
        } else {
            int number = listenerData.length;
            Object[] tmp = new Object[number + 1];

            if (first) {
                System.arraycopy(listenerData, 0, tmp, 1, number);
            } else {
                System.arraycopy(listenerData, 0, tmp, 0, number);
            }

            listenerData = tmp;
        }
    }


    final void listenerRemoved(int index)
    {
        int old_size = listenerData.length;

        // Removing the only slot leaves listenerData null rather than an empty array, matching the
        // state listenerAdded expects to grow from.
        if (old_size <= 1) {
            listenerData = null;
        } else {
            Object[] tmp = new Object[old_size - 1];

            if (index > 0) {
                System.arraycopy(listenerData, 0, tmp, 0, index);
            }

            // index now points at the first element after the removed one; elements from there on
            // shift down by one. Example: size 4, index 1 copies element 0, then elements 2..3
            // into slots 1..2.
            ++index;
            int rem_items = old_size - index;
            if (rem_items > 0) {
                System.arraycopy(listenerData, index, tmp, index - 1, rem_items);
            }

            listenerData = tmp;
        }
    }
}
