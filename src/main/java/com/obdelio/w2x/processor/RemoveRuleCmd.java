/*
 * Implements remove-rule, which deletes CSS rules from the rules held on the context node. An
 * empty selector clears them all; otherwise every rule that findAll matches is removed. If the
 * node holds no rules, nothing happens.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

public final class RemoveRuleCmd extends Command {
    @Override
    public void executeCommand(Object[] defaultArgs, XNode contextNode, 
        ExprContext exprContext, Script script, Console console) 

        throws IllegalArgumentException {

        Object[] args = parseArguments(
            defaultArgs, ARG_SPEC, "remove-rule", 
            contextNode, exprContext, script);

        String selector = (String) args[0];

        CSSRules rules = ParseStylesCmd.getRulesProperty(contextNode);
        if (rules != null) {
            if (selector.length() == 0) {
                rules.clear();
            } else {
                int[] List = rules.findAll(selector);
                if (List != null) {
                    // Works from the last found index to the first. When the indexes ascend,
                    // removing one rule does not shift the rules still waiting to be removed at
                    // lower indexes.
                    for (int i = List.length - 1; i >= 0; --i) {
                        rules.remove(List[i]);
                    }
                }
            }
        }
    }

    static private final String[] ARG_SPEC = {
        "selector", "String", "", 
    };
}
