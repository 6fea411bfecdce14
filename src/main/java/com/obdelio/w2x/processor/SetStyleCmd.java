/*
 * Implements set-style, which edits the style property map that ParseStylesCmd keeps on an
 * element. An empty name removes the whole map. A name with an empty value removes that one
 * property. A name with a value creates the map if needed and then stores the pair.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

public final class SetStyleCmd extends Command {
    @Override
    public void executeCommand(Object[] defaultArgs, XNode contextNode, 
        ExprContext exprContext, Script script, Console console) 

        throws IllegalArgumentException {

        Object[] args = parseArguments(
            defaultArgs, ARG_SPEC, "set-style", 
            contextNode, exprContext, script);

        String propertyName = (String) args[0];
        if (propertyName.length() == 0) {
            propertyName = null;
        }

        String propertyValue = (String) args[1];
        if (propertyValue.length() == 0) {
            propertyValue = null;
        }

        Element element = (Element) args[2];

        LinearHashtable properties = ParseStylesCmd.getStyleProperty(element);
        // With the defaults, set-style with no arguments removes all style properties from the
        // context node.
        if (propertyName == null) {
            if (properties != null) {
                ParseStylesCmd.removeStyleProperty(element);
            }
        } else {
            if (propertyValue == null) {
                // The size check runs only after something was actually removed, so removing an
                // absent property leaves an existing map untouched.
                if (properties != null && properties.remove(propertyName) != null) {
                    if (properties.size() == 0) {
                        ParseStylesCmd.removeStyleProperty(element);
                    }
                }
            } else {
                if (properties == null) {
                    // The map is created only when there is a value to store, so an element never
                    // gets an empty map this way.
                    properties = ParseStylesCmd.newStyleProperty(element);
                }

                properties.put(propertyName, propertyValue);
            }
        }
    }

    static private final String[] ARG_SPEC = {
        "property-name", "String", "", 

        "property-value", "String", "", 

        "element", "Element", "(context node)", 
    };
}
