/*
 * Implements wrap-element, which puts a container element in an element's place and moves the
 * element inside it, optionally moving its attributes to the container. An element with no parent
 * is left as is.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

final class WrapElementCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "container",            "Element", null,
        "transfer_attributes",  "Boolean", "false",
        "element",              "Element", "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "wrap-element", contextNode, evalCtx, scriptCtx);

        Element container = (Element) arguments[0];
        boolean transfer = ((Boolean) arguments[1]).booleanValue();
        Element element = (Element) arguments[2];

        Tree parent = element.getParent();
        if (parent != null) {
            parent.replaceChild(element, container);
            // The element is appended after any children the container already has.
            container.appendChild(element);

            if (transfer) {
                for (Attribute attr : element.getAllAttributes()) {
                    Name name = attr.name;
                    // Containing element attribute has precedence.
                    if (!container.hasAttribute(name)) {
                        container.putAttribute(name, attr.value);
                    }

                    // Every attribute is removed from the wrapped element, including those not
                    // copied because the container already had them.
                    element.removeAttribute(name);
                }
            }
        }
    }
}
