/*
 * Walks a content-model pattern graph depth first, calling one Handler method for each distinct
 * pattern before its children. It stops as soon as a callback or a nested walk yields a non-null
 * result, and that value is passed up unchanged. An identity map records the patterns already met,
 * so a shared or cyclic sub-pattern is reported once and yields null when met again. Group,
 * interleave and choice walk pattern1 before pattern2; one-or-more, list and data-except each have
 * one child; the rest are leaves.
 */
package com.obdelio.xml.rng.validate;

import java.util.IdentityHashMap;

/**
 * Traversal of a content model. A {@link Handler handler} is called back for each pattern met;
 * the traversal stops at the first non-null object a handler method returns, and returns it.
 * Fields are reported but not entered: their content is another content model.
 */
final class PatternTraversal
{
    /**
     * Each callback receives the pattern before its children are walked; a non-null return skips
     * those children and ends the whole traversal with that value.
     */
    public static interface Handler
    {
        public Object emptyPattern(EmptyPattern p);
        public Object notAllowedPattern(NotAllowedPattern p);
        public Object textPattern(TextPattern p);
        public Object groupPattern(GroupPattern p);
        public Object interleavePattern(InterleavePattern p);
        public Object choicePattern(ChoicePattern p);
        public Object oneOrMorePattern(OneOrMorePattern p);
        public Object listPattern(ListPattern p);
        public Object dataPattern(DataPattern p);
        public Object valuePattern(ValuePattern p);
        public Object dataExceptPattern(DataExceptPattern p);
        public Object elementField(ElementField p);
        public Object attributeField(AttributeField p);
    }

    /**
     * Every HandlerBase callback returns null, so the traversal visits everything. Subclasses
     * override only the callbacks that must stop it.
     */
    public static class HandlerBase implements Handler
    {
        public Object emptyPattern(EmptyPattern p)
        {
            return null;
        }

        public Object notAllowedPattern(NotAllowedPattern p)
        {
            return null;
        }

        public Object textPattern(TextPattern p)
        {
            return null;
        }

        public Object groupPattern(GroupPattern p)
        {
            return null;
        }

        public Object interleavePattern(InterleavePattern p)
        {
            return null;
        }

        public Object choicePattern(ChoicePattern p)
        {
            return null;
        }

        public Object oneOrMorePattern(OneOrMorePattern p)
        {
            return null;
        }

        public Object listPattern(ListPattern p)
        {
            return null;
        }

        public Object dataPattern(DataPattern p)
        {
            return null;
        }

        public Object valuePattern(ValuePattern p)
        {
            return null;
        }

        public Object dataExceptPattern(DataExceptPattern p)
        {
            return null;
        }

        public Object elementField(ElementField p)
        {
            return null;
        }

        public Object attributeField(AttributeField p)
        {
            return null;
        }
    }

    // ---

    public static Object traverse(Pattern pattern, Handler handler)
    {
        // Each top-level call gets a new map, so a pattern seen in one traversal is visited again
        // by the next.
        return traverse(pattern, handler, new IdentityHashMap<Pattern, Pattern>());
    }

    private static Object traverse(Pattern pattern, Handler handler,
                                   IdentityHashMap<Pattern, Pattern> visited)
    {
        // Shared sub-patterns are visited once.
        if (visited.put(pattern, pattern) != null) {
            // The pattern is recorded before its own callback runs, so a path that loops back to
            // it ends here instead of recursing without end.
            return null;
        }

        Object result;
        // Any binary pattern that is neither a group nor an interleave is handled as a choice.
        if (pattern instanceof BinaryPattern) {
            BinaryPattern binary = (BinaryPattern) pattern;
            if (pattern instanceof GroupPattern) {
                result = handler.groupPattern((GroupPattern) pattern);
            } else if (pattern instanceof InterleavePattern) {
                result = handler.interleavePattern((InterleavePattern) pattern);
            } else {
                result = handler.choicePattern((ChoicePattern) pattern);
            }
            if (result == null) {
                // The left subtree is walked first, and the right one only if neither this
                // callback nor any pattern under pattern1 answered. Example: if a text pattern
                // under pattern1 makes its callback return Boolean.TRUE, pattern2 is never visited
                // and TRUE is returned through every level above.
                result = traverse(binary.pattern1, handler, visited);
            }
            if (result == null) {
                result = traverse(binary.pattern2, handler, visited);
            }
        } else if (pattern instanceof OneOrMorePattern) {
            // Single-child patterns follow the same rule: first the callback, then the child only
            // on a null result.
            result = handler.oneOrMorePattern((OneOrMorePattern) pattern);
            if (result == null) {
                result = traverse(((OneOrMorePattern) pattern).pattern, handler,
                                  visited);
            }
        } else if (pattern instanceof ListPattern) {
            result = handler.listPattern((ListPattern) pattern);
            if (result == null) {
                result = traverse(((ListPattern) pattern).pattern, handler,
                                  visited);
            }
        } else if (pattern instanceof DataExceptPattern) {
            result = handler.dataExceptPattern((DataExceptPattern) pattern);
            if (result == null) {
                result = traverse(((DataExceptPattern) pattern).pattern,
                                  handler, visited);
            }
        } else if (pattern instanceof DataPattern) {
            // For these leaf kinds, only the callback's result is returned and nothing beneath
            // them is walked.
            result = handler.dataPattern((DataPattern) pattern);
        } else if (pattern instanceof ValuePattern) {
            result = handler.valuePattern((ValuePattern) pattern);
        } else if (pattern instanceof ElementField) {
            result = handler.elementField((ElementField) pattern);
        } else if (pattern instanceof AttributeField) {
            result = handler.attributeField((AttributeField) pattern);
        } else if (pattern instanceof TextPattern) {
            result = handler.textPattern((TextPattern) pattern);
        } else if (pattern instanceof EmptyPattern) {
            result = handler.emptyPattern((EmptyPattern) pattern);
        } else {
            // Any remaining pattern must be a NotAllowedPattern; any other type fails this cast
            // with ClassCastException.
            result = handler.notAllowedPattern((NotAllowedPattern) pattern);
        }
        // Null means that no callback answered anywhere in the part walked from here, or that this
        // pattern had already been seen.
        return result;
    }
}
