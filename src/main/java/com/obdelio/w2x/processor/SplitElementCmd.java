/*
 * Implements split-element, which splits an ancestor element at a descendant node. The descendant,
 * everything after it, and everything after each element on the path up to the ancestor move into
 * a new chain of elements. That chain has the same names and attributes, except id, and is
 * inserted right after the ancestor. For <p><b>x<i/>y</b>z</p> split at <i/>, the result is
 * <p><b>x</b></p><p><b><i/>y</b>z</p>.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.util.Iterator;

public final class SplitElementCmd extends Command {
    @Override
    public void executeCommand(Object[] defaultArgs, XNode contextNode, 
        ExprContext exprContext, Script script, Console console) 

        throws IllegalArgumentException {

        Object[] args = parseArguments(
            defaultArgs, ARG_SPEC, "split-element", 
            contextNode, exprContext, script);

        Node descendant = (Node) args[0];
        Element ancestor = (Element) args[1];

        // The descendant must lie strictly inside the ancestor; the ancestor itself is rejected.
        if (descendant == ancestor || descendant.isDescendantOf(ancestor) == false) {
            illegalArgument("split-element", "descendant",
                Msg.msg("notADescendant", descendant.getXPath(), ancestor.getXPath()));
        }



        Element currentAncestor;
        Element clone;

        // An element descendant moves with its own subtree, so it gets no copy. Any other node,
        // such as text, starts a copy of its parent that takes the node and all its following
        // siblings.
        if (descendant.getType() == Node.Type.ELEMENT) {
            currentAncestor = (Element) descendant;
            clone = null;
        } else {
            currentAncestor = descendant.getParentElement();
            clone = new Element(currentAncestor.getName());


            transferChildren(currentAncestor, descendant, clone);

            copyAttributes(currentAncestor, clone);
        }

        // Climbs one level per pass. In the example, the first pass moves <i/> and "y" into a new
        // <b>. The second pass puts that <b> into a new <p> and moves "z" after it.
        while (currentAncestor != ancestor) {
            Element previousAncestor = currentAncestor;
            currentAncestor = currentAncestor.getParentElement();

            Element newClone = new Element(currentAncestor.getName());

            if (clone != null) {
                newClone.appendChild(clone);

                // previousAncestor stays in the original tree, and only the siblings after it
                // move, behind the copy built below.
                transferChildren(currentAncestor, 
                    previousAncestor.getNextSibling(), newClone);
            } else {
                transferChildren(currentAncestor, previousAncestor, newClone);
            }

            copyAttributes(currentAncestor, newClone);

            clone = newClone;
        }


        // clone is set at this point: for an element descendant, the loop ran at least once
        // because the descendant differs from the ancestor.
        assert clone != null;

        Element grandAncestor = ancestor.getParentElement();
        
        // Inserting before the ancestor's next sibling puts the new chain directly after the
        // ancestor.
        grandAncestor.insertChild(ancestor.getNextSibling(), clone);
    }

    static final private void transferChildren(Element source, 
        Node first, Element target) {

        // The next sibling is read before removeChild, because removing the child unlinks it. All
        // nodes from first to the last child move, in order.
        Node next = first;
        while (next != null) {
            Node child = next;
            next = child.getNextSibling();

            source.removeChild(child);
            target.appendChild(child);
        }
    }

    static final private void copyAttributes(Element source, Element target) {
        if (source.getAttributeCount() > 0) {
            Iterator attributes = source.getAttributes();
            while (attributes.hasNext()) {
                Attribute attr = (Attribute) attributes.next();

                // Skips the id attribute, so the original and the copy never share an id value.
                if (attr.name != Constants.ID_ATTR) {
                    target.putAttribute(attr.name, attr.value);
                }
            }
        }
    }

    static private final String[] ARG_SPEC = {
        "descendant", "Node", "", 
        
        "element", "Element", "(context node)", 
    };
}
