package com.obdelio.xml.validate;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A DocumentType which is built by inspecting the contents of a
 * {@link Document} and which is kept up to date by listening to
 * the changes made to this {@code Document}.
 * <code>AutoDocumentType</code> is implemented under the assumption
 * that {@link Document Document}'s content is "mostly OK". 
 * <code>AutoDocumentType</code> is implemented as follows.
 * <ul>
 * <li>The set of {@link Element}'s that can occur in {@link Document}
 *     is found by considering the name of all {@code Element}'s that
 *     occur in {@code Document}.
 * </li>
 *
 * <li>For each {@code Element} E (of this set), the set of 
 *     {@link Attribute}'s that can occur in E is found by considering
 *     the name of all {@code Attribute}'s that occur in E.
 * </li>
 *
 * <li>For each {@code Element} E (of this set), the set of 
 *     {@code Element}'s that can occur as child of E is found, by 
 *     considering the name of all {@code Element}'s that occur as 
 *     child of E.
 * </li>
 *
 * <li>The type of <code>xml:id</code> is {@link XMLIDAttributeType}.
 *     The type of any other attribute is {@link AnyAttributeType}.
 * </li>
 * </ul>
 */
public final class AutoDocumentType 
    extends AnyDocumentType 
    implements Traversal.Handler, DocumentListener 
{   
    /**
     * The type of fields for <code>AutoDocumentType</code>.
     */
    private static final class NamedField implements Field {
	public final Name name;

	public NamedField(Name name) {
	    this.name = name;
	}

	public Name getFieldName() {
	    return name;
	}

	/**
	 * No name class is given; the field matches its exact name only.
	 */
	public NameClass getFieldNameClass() {
	    return null;
	}

	public String getFieldLabel(
	    boolean qualifiedName, NamespaceToPrefixes mapping)
	{
	    return name.format(qualifiedName, mapping);
	}
    }

    /**
     * A simple implementation of {@link ElementType}.
     */
    private final class ElementTypeImpl extends AnyElementType {
	/**
	 * Both maps are created lazily; null means no attribute or child was ever recorded, and the
	 * getters then report only the wildcard field.
	 */
	private IdentityLinearHashtable<Name, Field> attributeFieldMap;
	private IdentityLinearHashtable<Name, Field> childElementFieldMap;	

	public void addAttribute(Name name) {
	    if (attributeFieldMap == null)
		attributeFieldMap = new IdentityLinearHashtable<Name, Field>();

	    // Adding the same name twice keeps the first field, so each name has exactly one
	    // NamedField and repeated events are harmless.
	    if (!attributeFieldMap.containsKey(name)) {
		NamedField field = new NamedField(name);
		attributeFieldMap.put(name, field);
	    }
	}

	public void addChildElement(Name name) {
	    if (childElementFieldMap == null)
		childElementFieldMap = 
		    new IdentityLinearHashtable<Name, Field>();

	    if (!childElementFieldMap.containsKey(name)) {
		NamedField field = new NamedField(name);
		childElementFieldMap.put(name, field);
	    }
	}

	/**
	 * The result always ends with AnyField.INSTANCE, so any attribute stays acceptable; with two
	 * recorded names the array has length 3.
	 */
	public Field[] getAttributeFields() {
	    if (attributeFieldMap == null) {
		return ANY_FIELDS_1;
	    } else {
		int n = attributeFieldMap.size();
		Field[] fields = new Field[n + 1];

		attributeFieldMap.copyElementsInto(fields);
		fields[n] = AnyField.INSTANCE;

		return fields;
	    }
	}

	/**
	 * The list is cleared first, then gets the named field if one is known, then always the
	 * wildcard, so it holds one or two entries.
	 */
	public void getAttributeFields(Name name, List<Field> fields) {
	    fields.clear();

	    if (attributeFieldMap != null) {
		Field field = attributeFieldMap.get(name);
		if (field != null)
		    fields.add(field);
	    }

	    fields.add(AnyField.INSTANCE);
	}

	/**
	 * As for attributes, the wildcard comes last; with no recorded children only the shared
	 * ANY_FIELDS_1 array is returned.
	 */
	public Field[] getChildElementFields() {
	    if (childElementFieldMap == null) {
		return ANY_FIELDS_1;
	    } else {
		int n = childElementFieldMap.size();
		Field[] fields = new Field[n + 1];

		childElementFieldMap.copyElementsInto(fields);
		fields[n] = AnyField.INSTANCE;

		return fields;
	    }
	}

	public void getChildElementFields(Name name, List<Field> fields) {
	    fields.clear();

	    if (childElementFieldMap != null) {
		Field field = childElementFieldMap.get(name);
		if (field != null)
		    fields.add(field);
	    }

	    fields.add(AnyField.INSTANCE);
	}

	public boolean getStructure(
	    Element element, boolean groupByField, Structure structure)
	{
	    Attribute[] attributes = element.getAllAttributes();
	    Node[] children = element.getChildren();
	    
	    return getStructure(
		attributes, attributes.length,
		children, children.length, groupByField, structure);
	}

	/**
	 * Every attribute and every child gets a field, falling back to the wildcard for unknown
	 * names, so this method always returns true.
	 */
	public boolean getStructure(
	    Attribute[] attributes, int attrCount,
	    Node[] children, int childCount,
	    boolean groupByField, Structure structure) 
	{
	    structure.clear();

	    if (attributeFieldMap == null) {
		for (int i = 0; i < attrCount; ++i) {
		    structure.addAttributeField(
			attributes[i].name, AnyField.INSTANCE);
		}
	    } else {
		for (int i = 0; i < attrCount; ++i) {
		    Name name = attributes[i].name;
		    Field field = attributeFieldMap.get(name);

		    if (field == null)
			field = AnyField.INSTANCE;

		    structure.addAttributeField(name, field);
		}
	    }

	    for (int i = 0; i < childCount; ++i) {
		Node child = children[i];

		// Any node type other than text, comment or processing instruction is taken to be an
		// Element and cast as one.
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
			if (childElementFieldMap == null) {
			    structure.addChildNodeItem(AnyField.INSTANCE);
			} else {
			    Element element = (Element) child;
			    Field field = 
				childElementFieldMap.get(
				    element.getName());

			    if (field == null)
				field = AnyField.INSTANCE;

			    structure.addChildNodeItem(field);
			}
			break;
		}
	    }

	    return true;
	}

	public AttributeType getAttributeType(Field field, Name atName) {
	    // Names are compared by identity, which relies on Name instances being shared, as the
	    // identity maps in this class also do.
	    if (atName == Name.XML_ID)
		return XMLIDAttributeType.INSTANCE;
	    else
		return AnyAttributeType.INSTANCE;
	}

	public ElementType getChildElementType(Field field, Element child) {
	    return getChildElementType(field, child.getName());
	}

	/**
	 * The field is ignored: a child's type depends only on its name, and an element name never
	 * seen gives null.
	 */
	public ElementType getChildElementType(Field field, Name name) {
	    return doGetElementType(name);
	}
    }

    /**
     * Maps element names to ElementTypeImpl's.
     */
    private IdentityHashMap<Name, ElementTypeImpl> elementTypes;

    /**
     * true if we are between an 
     * {@link DocumentListener#editStarted editStarted} and 
     * {@link DocumentListener#editCompleted editCompleted}.
     */
    private boolean editSequence;

    /**
     * Pending attributes.
     * Map Element to Name[].
     */
    private IdentityHashMap<Element, Name[]> pendingElementAttributes;

    /**
     * Pending child elements.
     * Map Element to Name[].
     */
    private IdentityHashMap<Element, Name[]> pendingElementChildren;

    /**
     * Pending new elements.
     * Map Element to itself.
     */
    private IdentityHashMap<Element, Element> pendingNewElements;    

    private static final Field[] NO_FIELDS = new Field[0];

    /**
     * Creates a DocumentType that can be associated with a 
     * {@link Document Document}.
     */
    public AutoDocumentType(Document document) {
	// The maps must exist before initElementTypes, because traversal may call back into this
	// object.
	editSequence = false;

	pendingElementAttributes = new IdentityHashMap<Element, Name[]>();
	pendingElementChildren = new IdentityHashMap<Element, Name[]>();
	pendingNewElements = new IdentityHashMap<Element, Element>();

	// The types are built from the current tree before listening starts, so later events only add
	// to what is already recorded.
	initElementTypes(document);

	document.addDocumentListener(this, false);
    }

    /**
     * Returns <code>true</code> if two <code>AutoDocumentType</code>'s
     * are the same.
     */
    public boolean equals(Object obj) {
	// Identity equality: each instance is bound to one document and describes only that document.
	return (this == obj);
    }

    private void initElementTypes(Document document) {
	elementTypes = new IdentityHashMap<Name, ElementTypeImpl>();

	Element rootElement = document.getRootElement();
	updateElement(rootElement);
    }

    private void updateElement(Element element) {
	Traversal.traverse(element, this);
    }

    /**
     * Returns null, not an empty array, for a name never seen in the document.
     */
    public ElementType[] getElementType(Name name) {
	ElementType elementType = doGetElementType(name);
	return (elementType == null) ? null : 
	    new ElementType[] {elementType};
    }

    public ElementType getElementType(Element element) {
	return doGetElementType(element.getName());
    }

    private ElementType doGetElementType(Name elementName) {
	return elementTypes.get(elementName);
    }

    /**
     * Performs pre-order traversal of a portion of {@code Document}'s
     * tree.
     */
    public Object enterElement(Element element) {
	// The type is created on the first occurrence of a name; attributes and child names from every
	// occurrence accumulate into it and are never removed.
	ElementTypeImpl elementType = getElementTypeImpl(element);
	updateElementAttributes(elementType, element);
	updateElementChildren(elementType, element);

	return null;
    }

    private ElementTypeImpl getElementTypeImpl(Element element) {
	Name name = element.getName();

	ElementTypeImpl elementType = elementTypes.get(name);
	if (elementType == null) {
	    elementType = new ElementTypeImpl();
	    elementTypes.put(name, elementType);
	}

	return elementType;
    }

    private static final void updateElementAttributes(
	ElementTypeImpl elementType, Element element)
    {
	if (element.getAttributeCount() > 0) {
	    Iterator attributes = element.getAttributes();

	    while (attributes.hasNext()) {
		Attribute attribute = (Attribute) attributes.next();
		elementType.addAttribute(attribute.name);
	    }
	}
    }

    private static final void updateElementChildren(
	ElementTypeImpl elementType, Element element)
    {
	Node child = element.getFirstChild();

	while (child != null) {
	    switch (child.getType()) {
		case ELEMENT:
		    Element childElement = (Element) child;
		    elementType.addChildElement(childElement.getName());
		    break;

		default:
		    // nop
		    break;
	    }

	    child = child.getNextSibling();
	}
    }

    public Object processText(Text t) {
	return null;
    }

    public Object processPI(ProcessingInstruction pi) {
	return null;
    }

    public Object processComment(Comment comment) {
	return null;
    }

    /**
     * Performs post-order traversal.
     *
     * Always returns <code>null</code>.
     */
    public Object leaveElement(Element element) {
	return null;
    }

    /**
     * Edits arriving between editStarted and editCompleted are queued instead of applied right
     * away.
     */
    public void editStarted(EditEvent event, int level) {
	editSequence = true;
    }

    /**
     * Applies the changes recorded during the edit sequence.
     */
    public void editCompleted(EditEvent event, int level) {
	// The flag is cleared first so that the updates applied below are not queued again.
	editSequence = false;

	if (pendingElementAttributes.size() > 0) {
	    for (Map.Entry<Element, Name[]> entry : 
		     pendingElementAttributes.entrySet()) {
		Element element = entry.getKey();
		Name[] attributes = entry.getValue();		
		ElementTypeImpl elementType = getElementTypeImpl(element);

		for (int k = 0; k < attributes.length; ++k)
		    elementType.addAttribute(attributes[k]);
	    }

	    pendingElementAttributes.clear();
	}

	if (pendingElementChildren.size() > 0) {
	    for (Map.Entry<Element, Name[]> entry : 
		     pendingElementChildren.entrySet()) {
		Element element = entry.getKey();
		Name[] children = entry.getValue();		
		ElementTypeImpl elementType = getElementTypeImpl(element);

		for (int k = 0; k < children.length; ++k)
		    elementType.addChildElement(children[k]);
	    }

	    pendingElementChildren.clear();
	}

	// New subtrees are traversed only after the edit ends, so their descendants are inspected in
	// their final state.
	if (pendingNewElements.size() > 0) {
	    for (Element newElement : pendingNewElements.values()) {
		updateElement(newElement);
	    }

	    pendingNewElements.clear();
	}
    }

    public void attributeChanged(AttributeEvent event, int level) {
	// Only additions matter; removed or changed attributes leave the learned types as they are,
	// because types only grow.
	if (event.getType() == DocumentEvent.Type.ATTRIBUTE_ADDED) {
	    Element source = event.getElementSource();
	    Name name = event.getName();

	    if (editSequence) {
		pendingAttribute(source, name);
	    } else {
		ElementTypeImpl elementType = getElementTypeImpl(source); 
		elementType.addAttribute(name);
	    }
	}
    }

    /**
     * The array for an element grows by one per call, so adding the same name twice stores it
     * twice; addAttribute later drops duplicates.
     */
    private void pendingAttribute(Element source, Name name) {
	Name[] attributes = pendingElementAttributes.get(source);

	if (attributes == null) {
	    attributes = new Name[] {name};
	} else {
	    Name[] previousAttributes = attributes;
	    attributes = new Name[previousAttributes.length + 1];

	    System.arraycopy(
		previousAttributes, 0, attributes, 0, 
		previousAttributes.length);

	    attributes[previousAttributes.length] = name;
	}

	pendingElementAttributes.put(source, attributes);
    }

    public void inclusionUpdated(InclusionUpdatedEvent event, int level) {
	Element source = event.getElementSource();

	// Events without a source element are ignored.
	if (source != null) {
	    Node[] children = event.getNewChildren();

	    if (children != null) {
		for (int k = 0; k < children.length; ++k) {
		    Node child = children[k];
		    if (child.getType() == Node.Type.ELEMENT) {
			Element childElement = (Element) child;
			Name name = childElement.getName();

			if (editSequence) {
			    pendingChildElement(source, name);
			    // The map is keyed by identity, so an element added several times in one sequence
			    // is traversed only once.
			    pendingNewElements.put(childElement, childElement);
			} else {
			    ElementTypeImpl elementType = 
				getElementTypeImpl(source);
			    elementType.addChildElement(name);

			    updateElement(childElement);
			}
		    }
		}
	    }
	}
    }

    /**
     * Records a newly added child element of an existing
     * {@code Element}.
     */
    public void treeChanged(TreeEvent event, int level) {
	Element source = event.getElementSource();

	if (source != null) {
	    Node child = event.getNewChild();

	    // Only insertions of element children are learned; removals are ignored.
	    if (child != null && child.getType() == Node.Type.ELEMENT) {
		Element childElement = (Element) child;
		Name name = childElement.getName();

		if (editSequence) {
		    pendingChildElement(source, name);
		    pendingNewElements.put(childElement, childElement);
		} else {
		    ElementTypeImpl elementType = 
			getElementTypeImpl(source); 
		    elementType.addChildElement(name);

		    updateElement(childElement);
		}
	    }
	}
    }

    private void pendingChildElement(Element source, Name name) {
	Name[] children = pendingElementChildren.get(source);

	if (children == null) {
	    children = new Name[] {name};
	} else {
	    Name[] previousChildren = children;
	    children = new Name[previousChildren.length + 1];

	    System.arraycopy(
		previousChildren, 0, children, 0, previousChildren.length);

	    children[previousChildren.length] = name;
	}

	pendingElementChildren.put(source, children);
    }

    public void eventHappened(DocumentEvent event, int level) {
	// nop
    }

    public void textChanged(TextEvent event, int level) {
	// nop
    }

    public void processingInstructionChanged(
	ProcessingInstructionEvent event, int level) 
    {
	// nop
    }

    /**
     * Element name changes are ignored.
     */
    public void elementNameChanged(ElementNameEvent event, int level) {
	// nop
    }  
}

// end of AutoDocumentType.java
