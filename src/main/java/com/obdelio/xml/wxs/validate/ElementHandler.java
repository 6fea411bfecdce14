/*
 * Walks an element tree and tracks, for each element, its schema declaration and effective type,
 * then hands both to the subclass's handleElement. traverse resolves the root's declaration,
 * creates a type stack and runs Traversal with this handler. enterElement derives each child's
 * declaration from the type on top of the stack and pushes the child's own type; leaveElement pops
 * it. Elements that the parent type does not list get a null declaration and the VOID type.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;

import java.util.Stack;

/**
 * A ElementHandler uses com.obdelio.xml.doc.Traversal to enter all
 * Elements that belong to an XML document.
 *
 * <p>To use a ElementHandler, subclass it and implement the
 * {@link #handleElement handleElement} method.
 */
public abstract class ElementHandler extends Traversal.HandlerBase {
    protected Schema schema;

    /**
     * Declaration found for the traversal root; it is set only during traverse and is used when
     * the type stack is empty.
     */
    private ElementDeclaration rootDecl;
    /**
     * Types of the currently open ancestors, innermost on top; simple types are replaced by VOID
     * before pushing, which is what lets enterElement cast the top to ComplexType.
     */
    private Stack<Type> types;
    /**
     * Placeholder complex type with ANY content, used for undeclared elements and in place of
     * simple types.
     */
    private static final ComplexType VOID =
        new ComplexType(null, ComplexType.ANY, 2,
                        false, 0, 0);

    protected ElementHandler() {
        this(null);
    }

    protected ElementHandler(Schema schema) {
        setSchema(schema);
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() { return schema; }

    /**
     * Returns null without visiting anything when no declaration is found for root;
     * otherwise returns the traversal's result.
     */
    protected Object traverse(Element root, Element top) {
        // schema must be set before this call; both fields are cleared afterwards, so enterElement
        // and leaveElement only work inside this call.
        rootDecl = schema.findElementDeclaration(root, top);
        if (rootDecl == null) {
            return null;
        }

        types = new Stack<Type>();
        Object result = Traversal.traverse(root, this);

        rootDecl = null;
        types = null;

        return result;
    }

    public Object enterElement(Element element) {
        ElementDeclaration elemDecl = null;

        // An empty stack means the element is the traversal root.
        if (types.empty()) {
            elemDecl = rootDecl;
        } else {
            Name elemName = element.getName();
            ComplexType parentType = (ComplexType) types.peek();

            // A child gets a declaration only when the parent type lists it; the parent type's own
            // declaration is tried first, then the schema's global declaration for that name.
            if (parentType.containsElementField(elemName)) {
                elemDecl = parentType.getElementDeclaration(elemName);
                if (elemDecl == null) {
                    elemDecl = schema.getElementDeclaration(elemName);
                }
            }
        }

        // A type the schema reports for the element itself takes precedence over the declaration's
        // type.
        Type elemType = schema.getElementLocalType(element);
        if (elemType == null) {
            if (elemDecl == null) {
                elemType = VOID;
            } else {
                elemType = elemDecl.type;
            }
        }

        Object result = handleElement(element, elemDecl, elemType);
        // A non-null handler result is passed back to the traversal and nothing is pushed.
        if (result != null) {
            return result;
        }

        if (elemType instanceof SimpleType) {
            elemType = VOID;
        }

        types.push(elemType);
        return null;
    }

    public Object leaveElement(Element element) {
        types.pop();
        return null;
    }

    protected abstract Object handleElement(Element element,
                                            ElementDeclaration elemDecl,
                                            Type elemType);
}
