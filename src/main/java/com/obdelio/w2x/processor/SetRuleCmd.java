/*
 * Implements set-rule, which changes properties of CSS rules held on the context node. Rules are
 * selected by matching the selector, or all of them when the selector is empty. An empty property
 * name replaces a rule's whole property set, and an empty value becomes null.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

public final class SetRuleCmd extends Command {
    @Override
    public void executeCommand(Object[] defaultArgs, XNode contextNode, 
        ExprContext exprContext, Script script, Console console) 

        throws IllegalArgumentException {

        Object[] args = parseArguments(
            defaultArgs, ARG_SPEC, "set-rule", 
            contextNode, exprContext, script);

        String selector = (String) args[0];

        String propertyName = (String) args[1];
        // Empty strings become null here so that setProperty can tell "no name" and "no value"
        // apart from real text.
        if (propertyName.length() == 0) {
            propertyName = null;
        }

        String propertyValue = (String) args[2];
        if (propertyValue.length() == 0) {
            propertyValue = null;
        }

        CSSRules rules = ParseStylesCmd.getRulesProperty(contextNode);
        if (rules != null) {
            if (selector.length() == 0) {
                // An empty selector applies the change to every rule that is held.
                CSSRule[] all = rules.getAll();
                
                for (CSSRule rule : all) {
                    setProperty(rule, propertyName, propertyValue);
                }
            } else {
                int[] List = rules.findAll(selector);
                if (List != null) {
                    // Indexes come from findAll and are used as they are; since nothing is removed
                    // here, the reverse order does not change the outcome.
                    for (int i = List.length - 1; i >= 0; --i) {
                        setProperty(rules.get(List[i]), 
                            propertyName, propertyValue);
                    }
                }
            }
        }
    }

    /**
     * With no name, the rule's properties are cleared and then, if a value was given, the whole
     * value text is passed to setProperties: name "" with value "color: red" replaces everything.
     * With a name, a null value is passed on as it is: name "color" with value "" calls
     * setProperty("color", null).
     */
    static private void setProperty(CSSRule rule, 
        String propertyName, String propertyValue) {

        if (propertyName == null) {
            rule.clearProperties();
            if (propertyValue != null) {
                rule.setProperties(propertyValue);
            }
        } else {
            rule.setProperty(propertyName, propertyValue);
        }
    }

    /**
     * The "" default for property-value means that leaving it out gives null.
     */
    static private final String[] ARG_SPEC = {
        "selector", "String", null, 


        "property-name", "String", null, 

        "property-value", "String", "", 
    };
}
