package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

/**
 * Virtualises the normalisation of whitespace in character data and the
 * insertion of placeholders in empty elements.
 */
public abstract class SpaceProcessor {
    protected SpaceProcessor() {
    }
    
    public void processSpace(Document document) {
        processSpace(document.getRootElement());
    }
    
    public abstract void processSpace(Element element);
    
    /**
     * Visits child elements in order. next is read before acting on child because child may be
     * replaced or removed.
     */
    protected final void doProcessSpaceInDescendants(Element element) {
        Node child = element.getFirstChild();
    
        Node prev = null, next;
        for (; child != null; child = next) {
            next = child.getNextSibling();
        
            switch (child.getType()) {
            default:
                break;
            case ELEMENT:
                doProcessSpace((Element) child);
                break;
            case PROCESSING_INSTRUCTION:
                // An empty "text" processing instruction becomes an empty
                // Text node, unless it is adjacent to a Text node.
                ProcessingInstruction pi = (ProcessingInstruction) child;
                if (("text".equals(pi.getTarget())) &&
                    (pi.getTextLength() == 0)) {
                    Node sibling = prev;
                    if ((sibling == null || 
                    sibling.getType() != Node.Type.TEXT) && 
                    (next == null || 
                    next.getType() != Node.Type.TEXT)) {
                        Text text = new Text();
                        element.replaceChild(child, text);
                        child = text;
                        break;
                    }
		    
		    // Current ProcessingInstruction is now unused.

                    element.removeChild(child);
                    // Keeps prev on the last node still in the list, so the next empty "text"
                    // instruction is checked against a real neighbor.
                    child = prev;
                }
                break;
            }

            prev = child;
        }    
    }

    protected abstract void doProcessSpace(Element element);
}
