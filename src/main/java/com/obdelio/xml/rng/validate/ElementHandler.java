/*
 * Walks an element tree through Traversal, gives each element an ElementType and a computed
 * Structure, and hands both to the subclass hook handleElement. A stack of frames, each holding an
 * element, its type and its structure, follows the current path. The root's type comes from the
 * SubDocumentType. Each child's type is asked of its parent's frame, using the Field at the
 * child's position in the parent's structure. Callers go through traverse, which sets
 * validationRoot first and empties the stack afterwards, even when the traversal throws.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.SubDocumentType;

import java.util.Stack;

abstract class ElementHandler extends Traversal.HandlerBase
{
    // ---------------------------------------------------------------------
    // Private classes
    // ---------------------------------------------------------------------

    private final static class StackItem
    {
        public final Element element;
        public final ElementType elementType;
        public final Structure structure;

        public StackItem(Element element,
                         ElementType elementType, Structure structure)
        {
            this.element = element;
            this.elementType = elementType;
            this.structure = structure;
        }
    }

    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    private SubDocumentType subDocType;
    private boolean ignoreSpace;
    private Element validationRoot;

    /**
     * A frame is pushed in enterElement only when handleElement returns null, and one frame is
     * popped per leaveElement call.
     */
    private Stack<StackItem> stack = new Stack<StackItem>();

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    protected ElementHandler(SubDocumentType subDocType, boolean ignoreSpace)
    {
        this.subDocType = subDocType;
        this.ignoreSpace = ignoreSpace;
    }

    // ---------------------------------------------------------------------
    // protected
    // ---------------------------------------------------------------------

    protected Object traverse(Element rootElement, Element validationRoot)
    {
        this.validationRoot = validationRoot;

        try {
            return Traversal.traverse(rootElement, this);
        } finally {
            // Leftover frames are cleared so that a reused handler starts each traversal with an
            // empty stack, which enterElement relies on to recognise the root element.
            while (! stack.empty()) {
                stack.pop();
            }
        }
    }

    // Override Traversal.HandlerBase in order to process each element.

    public Object enterElement(Element elem)
    {
        ElementType elementType;

        // An empty stack means elem is the first element entered, so its type comes from the
        // sub-document type rather than from a parent frame.
        if (stack.empty()) {
            elementType = subDocType.getElementType(elem, validationRoot);
        } else {
            StackItem parentItem = stack.peek();

            // The child's position among its parent's children indexes the parent structure's
            // childNodeItems, and the code expects a Field in that slot.
            int index = parentItem.element.indexOfChild(elem);
            Field field = (Field) parentItem.structure.childNodeItems[index];

            elementType = parentItem.elementType.
                getChildElementType(field, elem.getName());
        }

        // When no type is found, AnyElementType is used so that later steps always have a type to
        // work with.
        if (elementType == null) {
            elementType = AnyElementType.INSTANCE;
        }

        Structure structure = new Structure();
        // If the element does not fit its type, the type is wrapped in LaxElementType and the
        // structure is computed again into the same Structure object.
        if (! elementType.getStructure(elem, ignoreSpace, structure)) {
            elementType = new LaxElementType(elementType);
            elementType.getStructure(elem, ignoreSpace, structure);
        }

        // A non-null result is passed back to Traversal at once, and no frame is pushed for this
        // element.
        Object result = handleElement(elem, elementType, structure);
        if (result != null) {
            return result;
        }

        stack.push(new StackItem(elem, elementType, structure));
        return null;
    }

    public Object leaveElement(Element elem)
    {
        stack.pop();
        return null;
    }

    protected abstract Object handleElement(Element elem,
                                            ElementType elementType,
                                            Structure structure);
}
