package com.obdelio.xml.doc;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.KeyValuePair;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** An element node of a document. Also acts as a
    {@link NamespacePrefixMap}.
*/
public final class Element extends Tree implements NamespacePrefixMap {
    /**
     * Attributes are keyed by Name identity, not equals, so callers must pass the same Name
     * instance that was used to store an attribute.
     */
    private Name name;
    /**
     * Stays null until the first attribute is added and is reset to null when the last one is
     * removed; every reader checks for null first.
     */
    private IdentityLinearHashtable<Name, String> attributes;

    /**
     * Cached here on each setDocument call so that attribute and name changes can fire events
     * without walking up to the root.
     */
    private Document document; // As set via setDocument

    public Element(Name name) {
	this.name = name;
    }

    //--------------------------------------------------------------

    @Override
    public Node copy() {
        // The copy starts detached: its document field stays null until it is inserted, so cloning
        // attributes below fires no events.
        Element copy = new Element(name);
        copyProperties(copy);
        if (attributes != null) {
            // Only the table is cloned; Name keys and String values are shared, which is fine
            // since both are treated as immutable here.
            copy.attributes =
                (IdentityLinearHashtable<Name, String>) attributes.clone();
        }
        // Children are deep-copied recursively and appended in order, so the copy has the same
        // structure but no shared nodes.
        for (Node child = first; child != null; child = child.next) {
            copy.appendChild(child.copy());
        }
        return copy;
    }

    //--------------------------------------------------------------

    @Override
    public Type getType() {
	return Type.ELEMENT;
    }

    @Override
    public Document getDocument() {
	return document;
    }

    //--------------------------------------------------------------

    /** Sets the name of this <code>Element</code>. */
    public void setName(Name name) {
	// Setting the identical Name instance is a no-op and fires no ELEMENT_NAME_CHANGED event.
	if (name == this.name) {
	    return;
	}

	Name oldName = this.name;
	this.name = name;

	// A detached element (no document) is renamed silently; listeners only hear about renames
	// inside a document.
	Document doc = getDocument();

	if (doc != null) {
	    doc.fireNameChanged(this, DocumentEvent.Type.ELEMENT_NAME_CHANGED,
				oldName);
	}
    }

    public Name getName() {
	return name;
    }

    //--------------------------------------------------------------

    /** Returns the namespace of the name of this element. */
    public Namespace getNamespace() {
	return name.namespace;
    }

    /** Returns the local part of the name of this element. */
    public String getLocalName() {
	return name.localPart;
    }

    //--------------------------------------------------------------

    /** Sets the value of a particular attribute.

	@param name the name of the attribute.
	@param value the new value of the attribute.
	@return the previous value of the specified attribute
	or <code>null</code> if it did not exist before.
    */
    public String putAttribute(Name name, String value) {
	if (attributes == null) {
	    attributes = new IdentityLinearHashtable<Name, String>();
	}

	// A null oldValue means the attribute is new, which is why ADDED is fired below rather than
	// CHANGED.
	String oldValue = attributes.put(name, value);

        // Replacing a value with an equal string fires nothing, so listeners see only real
        // changes; value must not be null here or equals throws.
        if (oldValue == null) {
            if (document != null) {
                document.fireAttributeChanged(this,
                                              DocumentEvent.Type.ATTRIBUTE_ADDED,
                                              name, null, value);
            }
        } else if (!value.equals(oldValue)) {
            if (document != null) {
                document.fireAttributeChanged(this,
                                              DocumentEvent.Type.ATTRIBUTE_CHANGED,
                                              name, oldValue, value);
	    }
        }

	return oldValue;
    }

    /** Removes a particular attribute.

	@param name the name of the attribute to be removed.
	@return the value of the removed attribute or
	<code>null</code> if such an attribute did not exist
	in the first place.
    */
    public String removeAttribute(Name name) {
	if (attributes == null) {
	    return null;
	}

	String value = attributes.remove(name);

	// Drops the empty table so the null-means-no-attributes rule holds for every other method.
	if (attributes.size() == 0) {
	    attributes = null;
	}

	if (value != null) {
	    if (document != null) {
		document.fireAttributeChanged(this,
					      DocumentEvent.Type.ATTRIBUTE_REMOVED,
					      name, value, null);
	    }
	}

	return value;
    }

    /** <p>Removes all the attributes of this <code>Element</code>.</p>
    */
    public void removeAllAttributes() {
	if (attributes == null) {
	    return;
	}

	// Keys are snapshotted first because removeAttribute mutates, and eventually nulls, the table
	// being iterated.
	Name[] names = new Name[ attributes.size() ];
	attributes.copyKeysInto(names);

	for (int i = 0; i < names.length; ++i) {
	    // Going through removeAttribute fires one ATTRIBUTE_REMOVED event per attribute.
	    removeAttribute(names[i]);
	}
    }

    /** Tells whether an attribute with the specified name exists. */
    public boolean hasAttribute(Name name) {
	return (attributes == null) ? false : attributes.get(name) != null;
    }

    /** Returns a particular attribute's value. 

	@param name the name of the attribute whose value is to be retrieved.
	@return the attribute's value or <code>null</code> if there is no
	such attribute.
    */
    public String getAttribute(Name name) {
	return (attributes == null) ? null : attributes.get(name);
    }

    /** <p>Looks for a particular attribute in this element then
	in its ancestor elements (in ascending order).</p>

	@param name the name of the attribute whose value is to be found.
	@return the attribute's value or <code>null</code> if not found.
    */
    public String lookupAttribute(Name name) {
	// Walks up while ancestors are elements; stops at the first non-element parent, such as the
	// document node.
	Tree e = this;

	do {
	    String value = ((Element)e).getAttribute(name);

	    if (value != null) {
		return value;
	    }

	    // The cast on the next pass is safe because the loop condition only continues on ELEMENT
	    // parents.
	    e = e.parent;

	} while (e != null && e.getType() == Type.ELEMENT);

	return null;
    }

    //--------------------------------------------------------------

    public int getAttributeCount() {
	return (attributes == null) ? 0 : attributes.size();
    }

    public Attribute[] getAllAttributes() {
	if (attributes == null) {
	    return Attribute.EMPTY_LIST;
	}

	Attribute[] array = new Attribute[ attributes.size() ];

	int i = 0;
        Iterator<KeyValuePair<Name, String>> it = attributes.entries();
        while (it.hasNext()) {
            KeyValuePair<Name, String> pair = it.next();

            // Each entry gets its own Attribute, so the array stays valid after later attribute
            // changes.
            array[i++] = new Attribute(this, pair.key,
                    pair.value);
        }

	return array;
    }

    /** Returns a read-only (the <code>remove</code> method raises
	UnsupportedOperationException) iterator over all the attributes
	defined on this <code>Element</code>.
    */
    public Iterator<Attribute> getAttributes() {
	return getAttributes(false);
    }

    /** Returns an iterator over all the attributes defined on this
	<code>Element</code>.

	@param copyAttributes if <code>true</code>, every call to
	<code>next</code> returns a newly allocated
	<code>Attribute</code> instance.
    */
    public Iterator<Attribute> getAttributes(boolean copyAttributes) {
	if (attributes == null) {
	    return NO_ATTRIBUTES;
	}

	// Iterates live over the table; modifying attributes while iterating is not supported by this
	// iterator.
	return new AttributeIterator(this, attributes, copyAttributes);
    }

    private static final class NoAttributeIterator 
	implements Iterator<Attribute>
    {
	public boolean hasNext() {
	    return false;
	}

	public Attribute next() {
	    throw new NoSuchElementException();
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}
    };

    /**
     * Shared stateless instance returned whenever the element has no attributes, avoiding an
     * allocation.
     */
    public static final NoAttributeIterator NO_ATTRIBUTES =
	new NoAttributeIterator();

    private static final class AttributeIterator implements Iterator<Attribute>
    {
	private Element element;
        private Iterator<KeyValuePair<Name, String>> pairs;
	private boolean copyAttributes;
	private Attribute attr;

	public AttributeIterator(Element element,
				 IdentityLinearHashtable<Name, String> attributes,
				 boolean copyAttributes) {
	    this.element = element;
	    this.pairs = attributes.entries();
	    // A single mutable Attribute is reused for every next call; callers that keep results must
	    // request copies.
	    this.attr = new Attribute();
	    this.copyAttributes = copyAttributes;
	}

	public boolean hasNext() {
	    return pairs.hasNext();
	}

	public Attribute next() {
            KeyValuePair<Name, String> pair = pairs.next();

	    attr.element = element;
	    attr.name = pair.key;
	    attr.value = pair.value;

	    // Reuses the same Attribute unless copies were requested.
	    return copyAttributes ? attr.copy() : attr;
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }

    //--------------------------------------------------------------

    /** <p>Returns <code>true</code> if this <code>Element</code> contains
	no children.</p>

	<p>An element containing only comments and/or processing instructions
	is also considered as empty.</p>
    */
    public boolean hasNoContent() {
	// Only comments and processing instructions are skipped; any text child, even whitespace,
	// counts as content.
	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
		break;

	    default :
		return false;
	    }

	    child = child.next;
	}

	return true;
    }
		    
    //--------------------------------------------------------------

    /** <p>Returns the number of content children of this 
	<code>Element</code>.</p>

	<p>Comments and processing instructions are not counted.</p>
    */
    public int getContentChildCount() {
	int count = 0;
	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
		break;

	    default :
		++count;
		break;
	    }

	    child = child.next;
	}

	return count;
    }

    /** <p>Get the first content child of this <code>Element</code>.</p>

	<p>Comments and processing instructions are ignored.</p>

	@return the first child which is not a comment or a processing
	instruction, <code>null</code> if no such child can be found.
    */
    public Node getFirstContentChild() {
	Node child = this.first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
		break;

	    default :
		return child;
	    }

	    child = child.next;
	}

	return null;
    }

    /** <p>Get the last content child of this <code>Element</code>.</p>

	<p>Comments and processing instructions are ignored.</p>

	@return the last child which is not a comment or a processing
	instruction, <code>null</code> if no such child can be found.
    */
    public Node getLastContentChild() {
	Node child = getLastChild();

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
		break;

	    default :
		return child;
	    }

	    child = child.previous;
	}

	return null;
    }

    //--------------------------------------------------------------

    /** Tells whether this <code>Element</code> has children of
	type {@link Type#ELEMENT}.

	<p>Comments, processing instructions and text nodes are ignored.</p>
    */
    public boolean hasChildElements() {
	// Any child that is not a comment, PI or text counts as a child element here, unlike
	// getFirstChildElement which tests ELEMENT directly.
	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
	    case TEXT :
		break;

	    default :
		return true;
	    }

	    child = child.next;
	}

	return false;
    }

    public int getChildElementCount() {
	int count = 0;

	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
	    case TEXT :
		break;

	    default :
		++count;
		break;
	    }

	    child = child.next;
	}

	return count;
    }

    /**
     * n is zero-based among element children; a negative or too large n yields null.
     */
    public Element getChildElement(int n) {
	int count = 0;

	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
	    case TEXT :
		break;

	    default :
		if (count == n) {
		    return (Element)child;
		}

		++count;
		break;
	    }

	    child = child.next;
	}

	return null;
    }

    /**
     * Returns -1 when e is not a child element of this element.
     */
    public int indexOfChildElement(Element e) {
	int index = 0;

	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
	    case TEXT :
		break;

	    default :
		if (child == e) {
		    return index;
		}

		++index;
		break;
	    }

	    child = child.next;
	}

	return -1;
    }

    public static final Element[] EMPTY_LIST = new Element[0];

    /** Returns an array containing all element children of this node.

	<p>Comments, processing instructions and text nodes are not included
	in the returned array.</p>

	@return an array which is a copy of the internal list of children.
	If there are no children, the method returns the zero-length array
	{@link #EMPTY_LIST EMPTY_LIST}.
    */
    public Element[] getChildElements() {
	// Counted first so the array can be sized exactly; zero children returns the shared
	// EMPTY_LIST.
	int n = getChildElementCount();

	if (n == 0) {
	    return EMPTY_LIST;
	}

	Element[] elements = new Element[n];
	int i = 0;

	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
	    case TEXT :
		break;

	    default :
		elements[i++] = (Element)child;
		break;
	    }

	    child = child.next;
	}

	return elements;
    }

    public Element getFirstChildElement() {
	Node child = first;

	while (child != null) {
	    if (child.getType() == Type.ELEMENT) {
		return (Element)child;
	    }

	    child = child.next;
	}

	return null;
    }

    public Element getLastChildElement() {
	Node child = getLastChild();

	while (child != null) {
	    if (child.getType() == Type.ELEMENT) {
		return (Element)child;
	    }

	    child = child.previous;
	}

	return null;
    }

    //--------------------------------------------------------------

    /** Gets the text content of this <code>Element</code>.

	<p>If this <code>Element</code> contains only a sequence of nodes
	of type <code>TEXT</code>, <code>COMMENT</code>
	or <code>PROCESSING_INSTRUCTION</code>, returns a String which is 
	the concatenation of the text contents of the text nodes.</p>

	<p>Comments and processing instructions are ignored.</p>

	@return the text content or <code>null</code> if this
	<code>Element</code> contains a child of another type.
    */
    public String getText() {
	// An element with no children yields an empty string, not null; null means a non-text child
	// was met.
	StringBuilder sb = new StringBuilder();

	Node child = first;

	while (child != null) {
	    switch (child.getType()) {
	    case COMMENT :
	    case PROCESSING_INSTRUCTION :
		break;

	    case TEXT :
		Text textChild = (Text)child;
		sb.append(textChild.getTextChars());
		break;

	    default :
		return null;
	    }

	    child = child.next;
	}

	return sb.toString();
    }

    /** <p>Sets the text content of this <code>Element</code>.</p>

	<p>Nothing is done if this <code>Element</code> has child elements.
	Otherwise, the text of the first child of type <code>TEXT</code>
	is changed and all the other children of type <code>TEXT</code>
	are removed.</p>

	<p>Unlike the {@link #forceText forceText} method, the setText
	method preserves the other kinds (e.g. <code>COMMENT
	</code>) of children of this <code>Element</code>.</p>

	@return <code>true</code> if at least one child of this
	<code>Element</code> of type <code>TEXT</code> is found and
	there are no child elements, <code>false</code> otherwise.
    */
    public boolean setText(String text) {
	// 1. If there are child elements, return false.

	Node child = first;

	// A first pass ensures nothing is modified when an element child exists, so a false return
	// leaves the tree untouched.
	while (child != null) {
	    if (child.getType() == Type.ELEMENT) {
		return false;
	    }

	    child = child.next;
	}

	// 2. Set the first text node and remove all the others.

	boolean foundTextNode = false;

	child = first;

	while (child != null) {
	    // next is saved before removal because removeChild unlinks the node and clears its links.
	    Node next = child.next;

	    if (child.getType() == Type.TEXT) {
		Text textChild = (Text)child;

		if (foundTextNode == false) {
		    foundTextNode = true;

		    // The edit is opened lazily at the first text node, so no begin/end pair is fired when
		    // there is no text to change.
		    if (document != null) {
			document.beginEdit();
		    }

		    textChild.setText(text);
		} else {
		    removeChild(textChild);
		}
	    }

	    child = next;
	}

	// Closes the edit only if one was opened above, keeping beginEdit and endEdit balanced.
	if (foundTextNode && document != null) {
	    document.endEdit();
	}

	return foundTextNode;
    }

    /** <p>Forces the text content of this <code>Element</code> to be
	detected by any subsequent calls to the 
	{@link #getText getText} method. This is done by removing
	all of this <code>Element</code>'s children and then appending
	a new <code>Text</code> instance containing <code>text</code>.
	</p>

	<p>Unlike the {@link #setText setText} method, the forceText method
	does <b>not</b> preserve the other kinds (e.g. <code>COMMENT
	</code>) of children of this <code>Element</code>.</p>
    */
    public void forceText(String text) {
	// Wraps all removals and the append in one edit so listeners see a single grouped change.
	if (document != null) {
	    document.beginEdit();
	}

	Node child = this.first;

	while (child != null) {
	    // Saved before removeChild unlinks the current child.
	    Node next = child.next;
	    removeChild(child);
	    child = next;
	}

	appendChild(new Text(text));

	if (document != null) {
	    document.endEdit();
	}
    }

    /** <p>Returns the short description of this <code>Element</code>.</p>

	@param maxLength maximum length of the returned (Java) String.
	@param ignoredNames names of the descendant elements whose text
	is skipped.
	@return description or <code>null</code> if none exists.
    */
    public String getDescription(int maxLength, Name... ignoredNames) {
	String description = null;
	StringBuilder sb = new StringBuilder();

	// A space is inserted before each descendant element so words from adjacent elements do not
	// run together.
	getAllText(this, ' ', maxLength, sb, ignoredNames);

	if (sb.length() > 0) {
	    // Collapsing may leave an empty string for whitespace-only text, which is reported as
	    // null.
	    description = XMLText.collapseWhiteSpace(sb.toString());
	    if (description.length() == 0) {
		description = null;
	    }
	}

	return description;
    }

    /** <p>Returns all the text contained in this element. This is a
	more general version of {@link #getText getText}.</p>

	@param collapse if <code>true</code>, whitespace in the
	returned string is collapsed.
	@param ignoredNames names of the descendant elements whose text
	is skipped.
	@return All text or <code>null</code> if there is no text.
    */
    public String getAllText(boolean collapse, Name... ignoredNames) {
	String text = null;
	StringBuilder sb = new StringBuilder();

	// A NUL separator means nothing is inserted between elements, and MAX_VALUE lifts the length
	// cap.
	getAllText(this, '\0', Integer.MAX_VALUE, sb, ignoredNames);

	if (sb.length() > 0) {
	    text = sb.toString();

	    if (collapse) {
		text = XMLText.collapseWhiteSpace(text);
	        if (text.length() == 0) {
	            text = null;
	        }
	    }
	}

	return text;
    }

    // Returns false once maxChars characters have been collected.
    private static boolean getAllText(Element root, char sep, int maxChars,
				      StringBuilder sb, Name... ignoredNames)
    {
	Node p = root.first;
	Element e;

	while (p != null) {
	    switch (p.getType()) {
	    case TEXT :
		sb.append(((Text)p).getTextChars());
		// Truncates to exactly maxChars, e.g. maxChars 10 with 14 collected keeps the first 10,
		// then stops the whole traversal.
		if (sb.length() >= maxChars) {
		    sb.setLength(maxChars);
		    return false;
		}
		break;

	    case ELEMENT :
		e = (Element)p;

		// Skipping an ignored element also skips its whole subtree.
		if (ignoredNames.length == 0 || 
		    ArrayUtil.find(ignoredNames, e.getName()) < 0) {
		    if (sep != 0) {
			sb.append(sep);
		    }

		    // A false result propagates up so every recursion level stops once the limit is
		    // reached.
		    if (!getAllText(e, sep, maxChars, sb, ignoredNames)) {
			return false;
		    }
		}
		break;

	    default :
		break;
	    }

	    p = p.next;
	}

	return true;
    }

    //--------------------------------------------------------------

    /** Parses datatype xsd:int. Equivalent to
	<code>{@link #getIntAttribute(Name,int,int,int)
	getIntAttribute}(name, Integer.MIN_VALUE, Integer.MAX_VALUE, 
	defaultValue)</code>.
    */
    public int getIntAttribute(Name name, int defaultValue) {
	return getIntAttribute(name,
			       Integer.MIN_VALUE, Integer.MAX_VALUE,
			       defaultValue);
    }

    /** <p>Parses datatype xsd:int.</p>

	@param minValue minimum value (inclusive).
	@param maxValue maximum value (inclusive).
	@param defaultValue default value
	@return the parsed value or <code>defaultValue</code> if
	parsing failed.
    */
    public int getIntAttribute(Name name,
			       int minValue, int maxValue, int defaultValue) {
	int value = defaultValue;
	String attrValue = getAttribute(name);

	if (attrValue != null) {
	    try {
		// Whitespace is trimmed first, so " 42 " parses as 42; out-of-range values fall back to
		// the default just like unparsable ones.
		value = Integer.parseInt(attrValue.trim());

		if (value < minValue || value > maxValue) {
		    value = defaultValue;
		}
	    } catch (NumberFormatException e) {
		//ignore
	    }
	}

	return value;
    }

    //--------------------------------------------------------------

    /** Parses datatype xsd:double. Equivalent to
	<code>{@link #getDoubleAttribute(Name,double,double,double)
	getDoubleAttribute}(name, -Double.MAX_VALUE, Double.MAX_VALUE, 
	defaultValue)</code>.
    */
    public double getDoubleAttribute(Name name, double defaultValue) {
	return getDoubleAttribute(name,
				  -Double.MAX_VALUE, Double.MAX_VALUE,
				  defaultValue);
    }

    /** <p>Parses datatype xsd:double.</p>

	@param minValue minimum value (inclusive).
	@param maxValue maximum value (inclusive).
	@param defaultValue default value
	@return the parsed value or <code>defaultValue</code> if
	parsing failed.
    */
     public double getDoubleAttribute(Name name, double minValue,
				      double maxValue, double defaultValue) {
	double value = defaultValue;
	String attrValue = getAttribute(name);

	if (attrValue != null) {
	    try {
		// NaN fails both range tests, so "NaN" is returned as is rather than replaced by the
		// default.
		value = Double.parseDouble(attrValue.trim());

		if (value < minValue || value > maxValue) {
		    value = defaultValue;
		}
	    } catch (NumberFormatException e) {
		//ignore
	    }
	}

	return value;
    }

    //--------------------------------------------------------------

    /** Parses datatype xsd:boolean.
    */
    public boolean getBooleanAttribute(Name name, boolean defaultValue) {
	boolean value = defaultValue;
	String attrValue = getAttribute(name);

	if (attrValue != null) {
	    attrValue = attrValue.trim();

	    // Only the exact words "true" and "false" are recognised; anything else, including "1",
	    // "0" or other case, keeps the default.
	    if (attrValue.equals("true")) {
		value = true;
	    } else if (attrValue.equals("false")) {
		value = false;
	    }
	}

	return value;
    }

    //--------------------------------------------------------------

    /** Parses datatype xsd:token.
    */
    public String getTokenAttribute(Name name, String defaultValue) {
	String value;
	String attrValue = getAttribute(name);

	if (attrValue != null) {
	    value = XMLText.collapseWhiteSpace(attrValue);
	} else {
	    value = defaultValue;
	}

	return value;
    }

    //--------------------------------------------------------------

    /** Parses datatype xsd:NMTOKEN.
    */
    public String getNmtokenAttribute(Name name, String defaultValue) {
	String value;
	String attrValue = getAttribute(name);

	if (attrValue != null) {
	    value = XMLText.collapseWhiteSpace(attrValue);
	    // A value that is not a valid NMTOKEN after collapsing, including an empty one, falls back
	    // to the default.
	    if (!XMLText.isNmtoken(value)) {
		value = defaultValue;
	    }
	} else {
	    value = defaultValue;
	}

	return value;
    }

    //--------------------------------------------------------------

    /** Parses a whitespace separated list.
    */
    public String[] getListAttribute(Name name, String[] defaultValue) {
	String[] value = defaultValue;
	String attrValue = getAttribute(name);

	if (attrValue != null) {
	    // An attribute present but blank yields whatever splitList returns for it, not the
	    // default.
	    value = XMLText.splitList(attrValue);
	}

	return value;
    }

    //--------------------------------------------------------------

    /** Parses datatype xsd:anyURI.
    */
    public String getAnyURIAttribute(Name name, String defaultValue) {
	String value;
	String attrValue = getAttribute(name);

	if (attrValue != null) {
	    value = attrValue.trim();

	    try {
		// The URI is built only to validate syntax; the trimmed string, not the URI, is returned.
		new URI(value);
	    } catch(URISyntaxException e) {
		value = defaultValue;
	    }
	} else {
	    value = defaultValue;
	}

	return value;
    }

    //--------------------------------------------------------------

    // XNode

    /** Returns this Element's name. */
    @Override
    public Name name() {
	return name;
    }

    @Override
    public NamespacePrefixMap namespacePrefixMap() {
	return this;
    }

    @Override
    public String attributeValue(Name name) {
	return getAttribute(name);
    }

    @Override
    public Iterator<XNode> attributes() {
	if (attributes == null) {
	    return NO_ATTRIBUTE_XNODES;
	}

	return new AttributeXNodeIterator(this, attributes);
    }

    private static final class NoAttributeXNodeIterator
        implements Iterator<XNode>
    {
	public boolean hasNext() {
	    return false;
	}

	public XNode next() {
	    throw new NoSuchElementException();
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }

    private static final NoAttributeXNodeIterator NO_ATTRIBUTE_XNODES =
	new NoAttributeXNodeIterator();

    private static final class AttributeXNodeIterator 
        implements Iterator<XNode>
    {
	private Element element;
        private Iterator<KeyValuePair<Name, String>> pairs;

	public AttributeXNodeIterator(Element element,
				      IdentityLinearHashtable<Name, String> attributes) {
	    this.element = element;
	    this.pairs = attributes.entries();
	}

	public boolean hasNext() {
	    return pairs.hasNext();
	}

	public XNode next() {
            KeyValuePair<Name, String> pair = pairs.next();

            // Unlike AttributeIterator, a new Attribute is created on every call.
            return new Attribute(element, pair.key,
	        pair.value);
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }

    //--------------------------------------------------------------

    @Override
    public Namespace prefixToNamespace(String prefix) {
	// A map stored on the document takes priority over prefixes declared in the tree;
	// lookupNamespace is used only without it.
	if (document != null) {
	    Object property = document.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	    
	    if (property != null) {
		NamespacePrefixMap map = (NamespacePrefixMap)property;
		return map.prefixToNamespace(prefix);
	    }
	}

	return lookupNamespace(prefix);
    }

    //--------------------------------------------------------------

    /** <p>Searches this <code>Element</code> for a DECLARED_PREFIXES_PROPERTY
	which contains a mapping for the specified <i>prefix</i> or if no
	such mapping is found, searches the ancestors of this
	<code>Element</code> in ascending order.</p>

	@param prefix the namespace prefix.
	@return the bound namespace or <code>null</code> if no mapping for
	the specified <i>prefix</i> can be found. The "xml" prefix is
	always bound to Namespace.XML.
    */
    public Namespace lookupNamespace(String prefix) {
	// Nearest declaration wins: this element is searched before its ancestors, so inner bindings
	// shadow outer ones.
	for (Tree e = this; e != null; e = e.getParent()) {
	    PrefixEntry[] prefixEntries = (PrefixEntry[])e.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

	    if (prefixEntries != null) {
		for (int i = 0, n = prefixEntries.length; i < n; ++i) {
		    if (prefix.equals(prefixEntries[i].prefix)) {
			return prefixEntries[i].namespace;
		    }
		}
	    }
	}

	// "xml" is bound implicitly only when no element redeclares it.
	return "xml".equals(prefix) ? Namespace.XML : null;
    }

    //--------------------------------------------------------------

    @Override
    public String[] namespaceToPrefixes(Namespace namespace) {
	if (document != null) {
	    Object property = document.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	    
	    if (property != null) {
		NamespacePrefixMap map = (NamespacePrefixMap)property;
		return map.namespaceToPrefixes(namespace);
	    }
	}

	return lookupPrefixes(namespace);
    }

    //--------------------------------------------------------------

    /** <p>Searches this <code>Element</code> then its ancestors
	(in ascending order) for all the DECLARED_PREFIXES_PROPERTY
	mappings to the specified namespace.</p>

	@param namespace the namespace.
	@return an array containing all the prefixes which import
	<i>namespace</i> or <code>null</code> if none can be found.
    */
    public String[] lookupPrefixes(Namespace namespace) {
	String[] prefixes = null;
	LinearHashtable existing = null;

	for (Tree e = this; e != null; e = e.getParent()) {
	    PrefixEntry[] prefixEntries = (PrefixEntry[])e.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

	    if (prefixEntries != null) {
		if (existing == null) {
		    existing = new LinearHashtable();
		}

		for (PrefixEntry prefixEntry : prefixEntries) {
		    Namespace ns = prefixEntry.namespace;
		    String prefix = prefixEntry.prefix;

		    // Note that if the same prefix "xxx" is mapped
		    // to two different namespaces A and B, we do not
		    // return "xxx" both for A and B.

		    if (namespace == ns && !existing.containsKey(prefix)) {
			if (prefixes == null) {
			    prefixes = new String[] { prefix };
			} else {
			    prefixes = StringList.append(prefixes, prefix);
			}
		    }

		    // Every prefix seen is recorded, whatever its namespace, so outer bindings of that
		    // prefix are treated as shadowed.
		    existing.put(prefix, prefix);
		}
	    }
	}

	// Namespace.XML always resolves to the standard prefixes when none is declared explicitly.
	return (prefixes == null && namespace == Namespace.XML) ?
	       NamespacePrefixMap.XML_PREFIXES : prefixes;
    }

    //--------------------------------------------------------------

    @Override
    void setDocument(Document doc, boolean notify_disabled, int listenerCount) {
	super.setDocument(doc, notify_disabled, listenerCount);
	// Set after the superclass call; the cached field must always match the document the tree was
	// attached to.
	document = doc;
    }
}
