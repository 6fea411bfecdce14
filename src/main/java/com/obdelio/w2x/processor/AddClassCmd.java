/*
 * Implements the add-class command, which puts a class name into the class list that
 * ParseStylesCmd keeps for an element, optionally ahead of an existing class. executeCommand
 * parses the arguments, then fetches the element's list or creates one. It picks the insertion
 * index with indexOfClass, which matches either exactly or through a matcher from Util.toMatcher.
 * A class already in the list keeps its place.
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

public final class AddClassCmd extends Command
{
    /**
     * Triples of argument name, type name and default value, read back by position as arg[0] to
     * arg[2] below.
     */
    private static final String[] ARG_SPEC = {
        "class", String.class.getSimpleName(), null,
        "before-class", String.class.getSimpleName(), "",
        "element", Element.class.getSimpleName(), "(context node)",
    };

    public AddClassCmd()
    {}

    @Override
    public void executeCommand(Object[] args, XNode target,
                               ExprContext context, Script script,
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arg = parseArguments(args, ARG_SPEC, "add-class",
                                      target, context, script);
        String className = (String) arg[0];
        String beforeClass = (String) arg[1];
        Element element = (Element) arg[2];

        List<String> classList =
            ParseStylesCmd.getClassProperty(element);
        if (classList == null) {
            classList = ParseStylesCmd.newClassProperty(element);
        }

        // -1 stands for appending: it stays -1 when before-class is empty or matches nothing, and
        // then becomes the list size. Example: with list [a, b] and before-class "b", position is
        // 1, so adding "c" gives [a, c, b].
        int position = -1;

        if (beforeClass.length() > 0) {
            position = indexOfClass(classList, beforeClass);
        }

        if (position < 0) {
            position = classList.size();
        }

        // The duplicate check uses exact equality, so an existing class keeps its position even
        // when before-class names a class earlier in the list.
        if (!classList.contains(className)) {
            classList.add(position, className);
        }
    }

    private static int indexOfClass(List<String> classList, String s)
    {
        // When toMatcher returns null, s is compared by equality. Otherwise the first class in
        // which the matcher finds a match wins, so a partial match inside a class name counts.
        Matcher m = Util.toMatcher(s);

        if (m == null) {
            return classList.indexOf(s);
        } else {
            int size = classList.size();
            for (int i = 0; i < size; ++i) {
                m.reset(classList.get(i));
                if (m.find()) {
                    return i;
                }
            }

            return -1;
        }
    }
}
