/*
 * Implements set-element-name, which renames an element (the context node by default) and can also
 * set attributes given after the name. Text up to the first space is the new name; the rest is
 * parsed as pseudo-attributes and each pair is stored on the element.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;

final class SetElementNameCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "name",    "String",  null,
        "element", "Element", "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "set-element-name", contextNode, evalCtx, scriptCtx);

        String str = (String) arguments[0];

        Element element = (Element) arguments[1];

        // The name may be followed by pseudo-attributes.
        int index = str.indexOf(' ');
        String name;
        String attributes;
        // For example "p:item id='3'" gives the name "p:item" and the attribute text "id='3'"; a
        // string with no space is all name.
        if (index < 0) {
            name = str;
            attributes = null;
        } else {
            name = str.substring(0, index);
            attributes = str.substring(index+1);
        }

        Name qname = Name.parse(name, false, scriptCtx);
        if (qname == null) {
            throw new IllegalArgumentException(Msg.msg("notAName", name));
        }
        // The rename is applied before the attributes are parsed, so a bad attribute name later
        // throws with the new name and any earlier attributes already in place.
        element.setName(qname);

        if (attributes != null) {
            String[] pairs = ProcessingInstruction.parsePseudoAttributes(
                attributes);

            int pairCount;
            // pairs is a flat array of name, value, name, value, so the loop steps by two; null or
            // empty means no attribute is set.
            if (pairs != null && (pairCount = pairs.length) > 0) {
                for (int i = 0; i < pairCount; i += 2) {
                    Name attrName = Name.parse(pairs[i], true, 
                        scriptCtx);
                    if (attrName == null) {
                        throw new IllegalArgumentException(Msg.msg("notAName", 
                                                                   pairs[i]));
                    }

                    // Values are XML-unescaped, so "&amp;" is stored as "&".
                    element.putAttribute(
                        attrName, XMLText.unescapeXML(pairs[i+1]));
                }
            }
        }
    }
}
