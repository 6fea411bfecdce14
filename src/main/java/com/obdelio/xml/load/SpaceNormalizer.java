/*
 * Rewrites whitespace in an element subtree according to a DocumentType: attribute values are
 * normalized by their attribute data types, text children are normalized, compressed, trimmed or
 * removed by the element's content type, and empty elements may get an empty Text placeholder. A
 * Stack of State objects mirrors the path from a synthetic top entry down to the element being
 * processed. Each State is built by doPushElement from its parent's State and popped once its
 * descendants are done. The public processSpace seeds the stack, doProcessSpace handles one
 * element and recurses through the inherited doProcessSpaceInDescendants, and the stack is emptied
 * afterwards. The Structure and guessed fields are scratch space reused for every element, so one
 * instance handles one subtree at a time.
 */
package com.obdelio.xml.load;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.ContentTypeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;

import java.util.Iterator;
import java.util.Stack;

public final class SpaceNormalizer extends SpaceProcessor {
    private DocumentType documentType;
    private final Stack<State> stack;
    private Structure structure;
    /**
     * One-element out parameter for State.getElementContentType: after the call, index 0 is true
     * when the content type was guessed from the element itself rather than read from a declared
     * type.
     */
    private boolean[] guessed;
    
    public SpaceNormalizer(DocumentType documentType) {
        this.structure = new Structure();
        this.guessed = new boolean[1];
    
        setDocumentType(documentType);
        stack = new Stack<State>();
    }

    /**
     * A null type is replaced by AnyDocumentType.INSTANCE, so documentType is never null and later
     * lookups need no null check.
     */
    public void setDocumentType(DocumentType documentType) {
        if (documentType == null) {
            documentType = AnyDocumentType.INSTANCE;
        }
        
        this.documentType = documentType;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }
    
    public void processSpace(Element element) {
        ElementType elementType = documentType.getElementType(element);
        if (elementType == null) {
            elementType = AnyElementType.INSTANCE;
        }
        
        // A type the document type does not know falls back to AnyElementType, whose content type
        // is later guessed from the element.
        processSpace(element, elementType, element.getParentElement());
    }
    
    public void processSpace(Element element, ElementType elementType,
    Element parent)
    {
        // Without a usable parent (null, or not the element's direct node parent) a synthetic top
        // State is pushed whose only child type is elementType. Otherwise the parent's real State
        // is pushed, built on a synthetic State for the grandparent, so the element's type comes
        // from the parent's structure and the argument is reused to hold the parent's type. Either
        // way the MIXED branch of doProcessSpace finds a State below the element's own.
        if (parent == null || element.getParent() != parent) {
            State state = topState(elementType, parent);
            stack.push(state);
        } else {
            elementType = documentType.getElementType(parent);
            if (elementType == null) {
                elementType = AnyElementType.INSTANCE;
            }
        
            parent = parent.getParentElement();            
            doPushElement(element.getParentElement(), topState(elementType, parent));
        }
        
        try {
            doProcessSpace(element);
        } finally {
            // Emptying the stack in finally means an exception thrown part way down leaves no
            // stale States for the next call on this instance.
            while (!stack.empty()) {
                stack.pop();
            }
        }
    }
    
    /**
     * Builds the synthetic parent State: element and elementType stay null, so doPushElement takes
     * child type index 0 and the MIXED branch treats it like an element-only parent. Its preserve
     * flag is the parent's xml:space value, with PreserveSpaceDefaultValue as default, trimmed and
     * compared with "preserve"; no parent gives false.
     */
    private State topState(ElementType elementType, Element parent) {
        State top = new State();
        top.childElementTypes = new ElementType[] { elementType };
        if (parent == null) {
            top.hasPreserveSpace = false;
        } else {
            String attributeValue = documentType.lookupElementAttribute(parent, 
                    Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
            top.hasPreserveSpace = (attributeValue == null) ? false :
                attributeValue.trim().equals("preserve");
        }
        return top;
    }
    
    protected void doProcessSpace(Element element) {
        State state = pushElement(element);
        
	// Normalize values of attributes according to their types.
        Iterator keys = state.nameToAttrType.keys();
        // Only attributes listed in the structure computed by doPushElement are visited, each with
        // its declared type or AnyAttributeType.
        while (keys.hasNext()) {
            Name aname = (Name) keys.next();
            
            String value = element.getAttribute(aname);
            AttributeType attrtype = state.nameToAttrType.get(aname);
            String normalized = attrtype.getAttributeDataType().normalizeWhiteSpace(value);
            
            // != for identity.
            if (normalized != value && !normalized.equals(value)) {
                element.putAttribute(aname, normalized);
            }
        }
	// The map is dropped once used, since this State stays on the stack while the whole subtree
	// below is processed.
	state.nameToAttrType = null;
            
        // Normalize Elements containing character data.

        ContentType contentType = state.getElementContentType(guessed);
        // Copied into a local because the shared array is overwritten when descendants compute
        // their own content types.
        boolean guessed_ = guessed[0];

        switch (contentType) {
        case DATA:
            // Normalize whitespace of the single text node according to
            // the data type of the element.

            if (!state.hasPreserveSpace) {
                // Only an element with exactly one Text child is normalized; with two or more the
                // scan stops and nothing changes, and with none the placeholder step below may add
                // one.
                Text theText = null;
                boolean multiText = false;

		for (Node child = element.getFirstChild(); 
		child != null; child = child.getNextSibling()) {
		    if (child.getType() == Node.Type.TEXT) {
			if (theText != null) {
			    multiText = true;
			    break;
			}

			theText = (Text) child;
		    }
                }

                if (!multiText && theText != null) {
                    String value = theText.getText();
                        
                    DataType elementDataType = state.elementType.getElementDataType();
                    String normalized = elementDataType.normalizeWhiteSpace(value);
                                    
                    // != for identity.
                    if (normalized != value && !normalized.equals(value)) {
                        theText.setText(normalized);
                    }
                }
            }
            
            break;
        case ELEMENT_ONLY: case EMPTY:
            // Remove text nodes if all of them contain only whitespace.

            if (guessed_ && state.hasPreserveSpace) {
                break;
            }
                    
            // onlyWhiteSpace becomes true after each Text child made only of CR, LF, tab and space
            // (an empty Text counts too), and the scan stops with false at the first other
            // character. With no Text children it stays false and the compress loop finds nothing.
            // Example: children "\n  ", <a/>, "\t" give true, so both Text nodes are removed; "\n
            // x" gives false.
            boolean onlyWhiteSpace = false;
            scan: for (Node child = element.getFirstChild(); 
            child != null; child = child.getNextSibling()) {
                if (child.getType() == Node.Type.TEXT) {
                    Text text = (Text) child;
                    int len = text.getTextLength();

                    if (len > 0) {
                        char[] chars = text.getTextChars();

                        for (int i = 0; i < len; ++i) {
                            switch (chars[i]) {
                            case '\r': case '\n': case '\t': case ' ': 
                                break;
                            default:
                                onlyWhiteSpace = false;
                                break scan;
                            }
                        }
                    }

                    onlyWhiteSpace = true;
                }
            }
            
            if (onlyWhiteSpace) {
                for (Node child = element.getFirstChild();
                child != null; ) {
                    // The next sibling is taken before removeChild so the walk continues from a
                    // node still in the element.
                    Node next = child.getNextSibling();
                    
                    if (child.getType() == Node.Type.TEXT) {
                        element.removeChild(child);
                    }
                    
                    child = next;
                }
                
                break;
            }
                
            // Compress whitespace in all text nodes.
                
            for (Node child = element.getFirstChild();
                child != null; child = child.getNextSibling()) {  
                if (child.getType() == Node.Type.TEXT) {
                    Text text = (Text) child;
                        
                    String value = text.getText();
                    String compressed = XMLText.compressWhiteSpace(value);                    
                    // A Text node is rewritten only when compression changed it.
                    if (!compressed.equals(value)) {
                        text.setText(compressed);
                    }
                }
            }

            break;
        case MIXED1: case MIXED2: case OTHER:
            // Normalize whitespace in character data.

            if (!state.hasPreserveSpace) {                       
                // Compress whitespace in all text nodes.
                        
                for (Node child = element.getFirstChild(); 
                child != null; child = child.getNextSibling()) {
                    if (child.getType() == Node.Type.TEXT) {
                        Text text = (Text) child;
                        
                        String value = text.getText();
                        String compressed = XMLText.compressWhiteSpace(value);
                        if (!compressed.equals(value)) {
                            text.setText(compressed);
                        }
                    }
                }
                
                // Leading and trailing spaces are only trimmed when the
                // parent Element has element-only content (or no known type).
                
                State parent = stack.get(stack.size()-2);               
                
                // The State just below this element's is its parent's; processSpace always pushes
                // one, so it exists even for the starting element. The synthetic top State has no
                // type, so a starting element is always trimmed.
                if ((parent.elementType != null) && 
                (parent.getElementContentType() != 
                ContentType.ELEMENT_ONLY)) {
                    break;
                }
                
                // Remove exactly one space character, if any,
                // occurring at the beginning of the first Text child.
                
                Node firstChild = element.getFirstChild();
                
                // Example: a first child " Hi" becomes "Hi". A first child that was a single " "
                // ends empty and is removed only if the element has another content child, so an
                // element holding just one space keeps an empty Text.
                if ((firstChild != null) && 
                (firstChild.getType() == Node.Type.TEXT)) {
                    Text text = (Text) firstChild;
                    
                    int len = text.getTextLength();
                    if (len > 0) {
                        char firstChar = text.getTextChar(0);
                        if (firstChar == ' ') {
                            text.deleteText(0, 1);
                            
                            // Remove empty text node.
                            if (text.getTextLength() == 0 && 
                            element.getContentChildCount() > 1) {
                                element.removeChild(text);
                            }
                        }
                    }
                }
                
                // Remove exactly one space character, if any,
                // occurring at the end of the last Text child.
                
                Node node = element.getLastChild();
                                
                if ((node != null) && (node.getType() == Node.Type.TEXT)) {
                    Text text = (Text) node;
                    
                    // When first and last child are the same Text both ends are trimmed, so " Hi "
                    // gives "Hi"; pos is -1 for an empty Text, which is skipped.
                    int pos = text.getTextLength()-1;
                    if (pos >= 0) {
                        char lastChar = text.getTextChar(pos);
                        if (lastChar == ' ') {
                            text.deleteText(pos, 1);
                            
                            // Remove empty text node.
                            if (text.getTextLength() == 0 &&
                            element.getContentChildCount() > 1) {
                                element.removeChild(text);
                            }
                        }
                    }
                }               
            }
            
            break;
        }
        
        // Only add a placeholder where OTHER Elements are 
        // supposed to have some character data.

        if (element.hasNoContent() && !(state.elementType instanceof AnyElementType)) {
            switch (contentType) {
            case DATA: case MIXED1: case MIXED2:
                element.appendChild(new Text());
                break;
            case OTHER:
                if (state.mayAddTextPlaceholder) {
                    element.appendChild(new Text());                
                }
                break;                
            }
        }
                        
        // Visit sub-elements.
        
        doProcessSpaceInDescendants(element);
    
        // Pops this element's State, leaving the parent's on top for the next sibling.
        stack.pop();
    }

    /**
     * Per-element record kept on the stack: the element, its resolved type, attribute types, the
     * types of its child elements and its effective preserve flag.
     */
    private static final class State {
        // Element whose state this object represents.
        
        public Element element;
        
        public ElementType elementType;

        // Name -> AttributeType.
        
        public IdentityLinearHashtable<Name,AttributeType> nameToAttrType;

        // Length is the number of Element children.
        
        public ElementType[] childElementTypes;
        
        public boolean hasPreserveSpace;

        // Whether an empty text placeholder may be added. Set only if 
        // the content type of elementType is OTHER.

        public boolean mayAddTextPlaceholder;
        
        public State() {
        }
        
        public ContentType getElementContentType() {
            return getElementContentType(null);
        }
        
        /**
         * Declared content type, or, for a missing or AnyElementType type, one guessed from the
         * element by ContentTypeUtil; the optional array reports which of the two happened.
         */
        public ContentType getElementContentType(boolean[] guessed) {
            if ((elementType == null) || (elementType instanceof AnyElementType)) {
                if (guessed != null) {
                    guessed[0] = true;
                }
                return ContentTypeUtil.guessContentType(element);
            } else {
                if (guessed != null) {
                    guessed[0] = false;
                }
                return elementType.getElementContentType();            
            }           
        }
    }
    
    /**
     * The parent State is whatever is on top of the stack, so calls must follow the tree order
     * kept by doProcessSpace.
     */
    private State pushElement(Element element) {
        State top = stack.peek();
            
        return doPushElement(element, top);
    }
    
    private State doPushElement(Element element, State top) {
        State state = new State();
        state.element = element;
        
        // A synthetic top State has one child type, used for whatever element is pushed under it;
        // otherwise the element's position among the parent's element children selects its type,
        // e.g. the second child element takes index 1.
        if (top.element == null) {
            state.elementType = top.childElementTypes[0];
        } else {
            int childElemIndex = top.element.indexOfChildElement(element);
            state.elementType = top.childElementTypes[childElemIndex];
        }
        
        // getStructure fills the shared structure; when the type cannot describe this element it
        // is wrapped in LaxElementType and the structure is filled again from that.
        if (!state.elementType.getStructure(element, true, structure)) {
            // The structure cannot be computed using this element type:
            // switch to LaxElementType.
            
            state.elementType = new LaxElementType(state.elementType);
            state.elementType.getStructure(element, true, structure);
        }

        // These arrays belong to the shared Structure and are overwritten by the next getStructure
        // call, made when a child is pushed, so everything needed from them is copied into the
        // State here.
        Name[] attrNames = structure.attributeNames;
        Field[] attrFields = structure.attributeFields;
        int attributeFieldCount = structure.attributeFieldCount;

        // Initialize the Name -> AttributeType mapping.

        state.nameToAttrType = new IdentityLinearHashtable<Name,AttributeType>();
            
        for (int i = 0; i < attributeFieldCount; ++i) {
            AttributeType attrtype = state.elementType.getAttributeType(
                attrFields[i], attrNames[i]);
            if (attrtype == null) {
                attrtype = AnyAttributeType.INSTANCE;
            }

            state.nameToAttrType.put(attrNames[i], attrtype);       
        }
        
        // Count Fields occurring in content model; this will be the 
        // number of child Elements.
                   
        Item[] childNodeItems = structure.childNodeItems;
        int childNodeCount = structure.childNodeItemCount;
            
        int childElementCount = 0;         
        // The counting pass sizes childElementTypes so the second pass can fill it with one entry
        // per Field item.
        for (int i = 0; i < childNodeCount; ++i) {
            if (childNodeItems[i] instanceof Field) {
                ++childElementCount;
            }
        }
        
        state.childElementTypes = new ElementType[childElementCount];
   
        childElementCount = 0;        
        
        for (int i = 0; i < childNodeCount; ++i) {
            if (childNodeItems[i] instanceof Field) {
                // Item i is read as describing child node i, so a Field item is cast to the
                // Element at the same index. Example: children text, <a>, text, <b> with items
                // text, Field, text, Field give an array of length 2 holding the types for <a> and
                // <b>.
                Element child = (Element) element.getChild(i);
                                
                ElementType childElemType = state.elementType.getChildElementType(
                    (Field) childNodeItems[i], child);
                if (childElemType == null) {
                    childElemType = AnyElementType.INSTANCE;
                }

                state.childElementTypes[childElementCount++] = childElemType;
            }
        }
            
        // Check hasPreserveSpace.

        String value = AttributeUtil.getSpaceAttribute(element);
            
        // Precedence: an explicit xml:space on the element (trimmed), then the type's default for
        // xml:space (not trimmed), then the parent's flag. Example: no attribute and no default
        // under a preserving parent gives true; an explicit "default" gives false even there.
        if (value == null) {
            Data d = state.elementType.getAttributeDefaultValue(Name.XML_SPACE);
            if (d == null) {
                state.hasPreserveSpace = top.hasPreserveSpace;
            } else {
                value = d.formatData(element);
                state.hasPreserveSpace = value.equals("preserve");
            }
        } else {
            state.hasPreserveSpace = value.trim().equals("preserve");
        }
        
        // Set mayAddTextPlaceholder.
        
        if (state.elementType != null && 
        state.elementType.getElementContentType() == ContentType.OTHER) {        
        
            // For OTHER content a placeholder is allowed only if the element's current attributes
            // together with a single text item pass checkElementStructure.
            boolean may;

            may = state.elementType.checkElementStructure(structure.attributeFields, 
                structure.attributeFieldCount, SINGLE_TEXT_ITEM, 1);
            
            state.mayAddTextPlaceholder = may;
        }
        
        stack.push(state);
        
        return state;
    }
    
    /**
     * Content model for that check: exactly one text item.
     */
    private static final Item[] SINGLE_TEXT_ITEM = new Item[] { TextItem.INSTANCE };
}
