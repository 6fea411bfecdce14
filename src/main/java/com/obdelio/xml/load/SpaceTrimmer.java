/*
 * Compresses or strips whitespace in the text children of every element in a subtree, using only
 * xml:space attributes and no document type. A Stack of Boolean preserve flags follows the path
 * from the start element down: processSpace seeds it with the parent's flag, doProcessSpace pushes
 * one flag per element, recurses through the inherited doProcessSpaceInDescendants and pops, and
 * the stack is emptied in a finally block. The static trimSpace shares one instance and locks on
 * it.
 */
package com.obdelio.xml.load;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.validate.AttributeUtil;

import java.util.Stack;

/**
 * Standalone removal of <em>redundant</em> whitespace from Elements
 * <em>not</em> having an attribute 
 * <span class="Code">xml:space="preserve"</span>.
 * <p>
 * If the text nodes which are direct children of such an Element contain
 * only whitespace (spaces, tabs, newlines and carriage returns), they are
 * removed. Otherwise whitespace is compressed in these text nodes.
 */
public final class SpaceTrimmer extends SpaceProcessor {
    private final Stack<Boolean> stack;
    
    public SpaceTrimmer() {
        stack = new Stack<Boolean>();
    }
    
    /**
     * Equivalent to <code>new SpaceTrimmer().processSpace(element)</code>.
     */
    public static void trimSpace(Element element) {
        // The lock guards the shared stack of INSTANCE, so concurrent trimSpace calls run one
        // after another.
        synchronized (INSTANCE) {
            INSTANCE.processSpace(element);
        }
    }
    
    public void processSpace(Element element) {
        Element parent = element.getParentElement();
        
        Boolean parentState;
        
        // The start element inherits preservation from its parent's xml:space; a root element
        // starts with false.
        if (parent == null) {
            parentState = Boolean.FALSE;
        } else {
            parentState = AttributeUtil.hasPreserveSpace(parent) ? 
                Boolean.TRUE : Boolean.FALSE;
        }
        
        stack.push(parentState);
        try {
            doProcessSpace(element);
        } finally {
            // Clearing in finally leaves the stack empty even if processing throws, ready for the
            // next call.
            while (!stack.empty()) {
                stack.pop();
            }
        }
    }
        
    protected void doProcessSpace(Element element) {
        boolean hasPreserveSpace;
    
        String value = AttributeUtil.getSpaceAttribute(element);

        // An element without xml:space repeats its parent's flag; otherwise a trimmed "preserve"
        // turns preservation on and any other value turns it off, e.g. xml:space="default" under a
        // preserving parent gives false.
        if (value == null) {
            Boolean b = stack.peek();
            stack.push(b);
            
            hasPreserveSpace = b.booleanValue();
        } else {
            if (value.trim().equals("preserve")) {
                stack.push(Boolean.TRUE);
                hasPreserveSpace = true;
            } else {
                stack.push(Boolean.FALSE);
                hasPreserveSpace = false;
            }
        }

        if (!hasPreserveSpace) {
            // Remove text nodes if all of them contain only whitespace.
                    
            boolean onlyWhiteSpace = false;
            // onlyWhiteSpace is true after each Text child made only of CR, LF, tab and space (an
            // empty one counts) and false at the first other character; with no Text children it
            // stays false.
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
                        
            // Example: with children "\n  ", <b/>, "  " both Text nodes are removed, while
            // children "  x ", <b/> leave every Text child compressed instead.
            if (onlyWhiteSpace) {
                for (Node child = element.getFirstChild();
                child != null;) { 
                    Node next = child.getNextSibling();
                        
                    if (child.getType() == Node.Type.TEXT) {
                        element.removeChild(child);
                    }
                
                    child = next;
                }
            } else {
                // Compress whitespace occurring in text nodes.
                    
                for (Node child = element.getFirstChild();
                child != null; child = child.getNextSibling()) {  
                    if (child.getType() == Node.Type.TEXT) {
                        Text text = (Text) child;
                        text.setText(XMLText.compressWhiteSpace(text.getText()));
                    }
                }
            }
        }

        doProcessSpaceInDescendants(element);

        // Pops this element's flag so its siblings see the parent's flag again.
        stack.pop();
    }    
    
    private static final SpaceTrimmer INSTANCE = new SpaceTrimmer();
}
