/*
 * Implements remove-class, which removes names from the class list that ParseStylesCmd keeps on an
 * element. An empty class argument drops the whole list. Otherwise matching names are removed, and
 * the list is dropped as soon as it becomes empty.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.util.List;
import java.util.regex.Matcher;

public final class RemoveClassCmd extends Command {
    @Override
    public void executeCommand(Object[] defaultArgs, XNode contextNode, 
        ExprContext exprContext, Script script, Console console) 

        throws IllegalArgumentException {

        Object[] args = parseArguments(
            defaultArgs, ARG_SPEC, "remove-class", 
            contextNode, exprContext, script);

        String classRegexp = (String) args[0];
        Element element = (Element) args[1];

        List classList = ParseStylesCmd.getClassProperty(element);
        // "" is also the default in ARG_SPEC, so calling remove-class with no arguments clears
        // every class of the context node.
        if (classRegexp.length() == 0) {
            if (classList != null) {
                ParseStylesCmd.removeClassProperty(element);
            }
        } else {
            if (classList != null) {
                Matcher matcher = Util.toMatcher(classRegexp);
                
                if (matcher == null) {
                    // With no matcher, the argument is removed as a single exact name, and only
                    // its first occurrence.
                    classList.remove(classRegexp);
                } else {
                    // Iterates backwards, so removing index i does not shift the entries still to
                    // be checked. find() matches anywhere in the name, so the pattern "^p" also
                    // removes "para".
                    for (int i = classList.size() - 1; i >= 0; --i) {
                        String name = (String) classList.get(i);
                        matcher.reset(name);
                        if (matcher.find()) {
                            classList.remove(i);
                        }
                    }
                }

                // Drops the list once it is empty, so no empty class list is left on the element.
                if (classList.size() == 0) {
                    ParseStylesCmd.removeClassProperty(element);
                }
            }
        }
    }

    /**
     * Each argument is a triple of name, type and default value; "(context node)" makes the
     * element default to the node the command runs on.
     */
    static private final String[] ARG_SPEC = {

        "class", "String", "", 

        "element", "Element", "(context node)", 
    };
}
