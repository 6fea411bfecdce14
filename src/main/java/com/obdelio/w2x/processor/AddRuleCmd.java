/*
 * Implements the add-rule command: it puts a CSS rule, with a selector and optional declarations,
 * into the CSSRules that ParseStylesCmd keeps for the target. The rule goes before the first rule
 * found for before-selector, or at the end. A selector that is already present is left untouched,
 * so running the command again changes nothing.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

public final class AddRuleCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "selector", String.class.getSimpleName(), null,
        "before-selector", String.class.getSimpleName(), "",
        "properties", String.class.getSimpleName(), "",
    };

    public AddRuleCmd()
    {}

    @Override
    public void executeCommand(Object[] args, XNode target,
                               ExprContext context, Script script,
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arg = parseArguments(args, ARG_SPEC, "add-rule",
                                      target, context, script);
        String selector = (String) arg[0];
        String beforeSelector = (String) arg[1];
        // Empty strings become null so that the later checks only need to test for null.
        if (beforeSelector.length() == 0) {
            beforeSelector = null;
        }
        String properties = (String) arg[2];
        if (properties.length() == 0) {
            properties = null;
        }

        CSSRules ruleList =
            ParseStylesCmd.getRulesProperty(target);
        if (ruleList == null) {
            ruleList = ParseStylesCmd.newRulesProperty(target);
        }

        // If newRulesProperty also returns null, the command does nothing.
        if (ruleList != null) {
            // The lookup is by exact selector. When a rule with that selector exists, its
            // properties are kept and the given ones are dropped.
            if (ruleList.get(selector) == null) {
                CSSRule rule = new CSSRule(selector);
                if (properties != null) {
                    rule.setProperties(properties);
                }

                int position = -1;

                if (beforeSelector != null) {
                    // findFirst accepts a rule index, an exact selector or a pattern. No match
                    // gives -1, which leads to appending at the end.
                    position = ruleList.findFirst(beforeSelector);
                }

                if (position < 0) {
                    position = ruleList.size();
                }

                ruleList.add(rule, position);
            }
        }
    }
}
