/*
 * Implements delete-text, which removes the first match of a regular expression, or every match
 * when the flags contain 'a'. For a text, comment or processing-instruction node the match is
 * removed from that node's own text. For an element or document, the text of all descendant Text
 * nodes is joined in document order and matched as one string. The matched ranges are then cut
 * back out of the Text nodes they fall in, so one match can span several nodes across element
 * boundaries. Other node types are left unchanged.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class DeleteTextCmd extends Command
{
    public DeleteTextCmd()
    {
    }

    ///////////////////////////////////////////////////////////////////////
    // Command

    public void executeCommand(
        Object[] args, XNode contextNode,
        ExprContext exprContext,
        Script script, Console extension)
        throws IllegalArgumentException
    {
        args = parseArguments(
            args, ARG_SPEC, "delete-text", contextNode, exprContext, script);

        String patternStr =  (String) args[0];
        String flags = (String) args[1];
        Node node = (Node) args[2];

        // Each flag letter adds a Pattern flag: 'i' for case-insensitive with Unicode case
        // folding, 'm' multiline, 's' dotall, 'l' literal; unknown letters are ignored, so "ia"
        // sets case-insensitivity and selects all matches.
        int flags_ = 0;

        if (flags.indexOf('i') >= 0) {
            // CASE_INSENSITIVE | UNICODE_CASE
            flags_ |= 0x02 | 0x40;
        }
        if (flags.indexOf('m') >= 0) {
            flags_ |= Pattern.MULTILINE;
        }
        if (flags.indexOf('s') >= 0) {
            flags_ |= Pattern.DOTALL;
        }
        if (flags.indexOf('l') >= 0) {
            flags_ |= Pattern.LITERAL;
        }

        Pattern pattern = null;

        try {
            pattern = Pattern.compile(patternStr, flags_);
        } catch (PatternSyntaxException e) {
            illegalArgument("delete-text", "pattern", ThrowableUtil.reason(e));
        }

        // 'a' is not a Pattern flag; it chooses replaceAll over replaceFirst, or collecting every
        // match over only the first.
        boolean all = (flags.indexOf('a') >= 0);

        switch (node.getType()) {
        case TEXT : // Fall through.
        case COMMENT : // Fall through.
        case PROCESSING_INSTRUCTION : {
            TextNode tn = (TextNode) node;
            Matcher matcher = pattern.matcher(tn.getText());
            String text = (all) ? matcher.replaceAll("") : matcher.replaceFirst("");
            tn.setText(text);
            break;
        }
        case DOCUMENT:
        case ELEMENT: {
            Tree tree = (Tree) node;
            StringBuilder builder = new StringBuilder();
            getText(tree, builder);
            Matcher matcher = pattern.matcher(builder.toString());

            // Each entry is a {start, end} pair of offsets into the joined string, in ascending
            // order.
            ArrayList<int[]> matches = new ArrayList<int[]>();
            findMatches(all, matcher, matches);

            if (matches.size() > 0) {
                // The one-element array is a mutable running offset shared by the recursive calls:
                // the position in the joined string where the Text node being visited began.
                deleteText(tree, matches, new int[1]);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Appends Text children depth-first and skips comments and processing instructions, so they
     * add no characters. The recursive deleteText walks children in this same order, which keeps
     * its running offset aligned with the match positions.
     */
    private static void getText(Tree tree, StringBuilder buffer)
    {
        Node child = tree.getFirstChild();
        while (child != null) {
            switch (child.getType()) {
            case TEXT : {
                Text text = (Text) child;
                char[] chars = text.getTextChars();
                buffer.append(chars, 0, chars.length);
                break;
            }
            case ELEMENT :
                getText((Element) child, buffer);
                break;
            default : break;
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Each find(offset) call starts a fresh search at offset. Without 'a' only the first match is
     * kept.
     */
    private static void findMatches(
        boolean all, Matcher matcher, List<int[]> matches)
    {
        int offset = 0;

        while (matcher.find(offset)) {
            int start = matcher.start();
            int end = matcher.end();
            matches.add(new int[] {start, end});

            if (! all) {
                break;
            }

            // For example, "x*" on "ab" matches empty at 0, 1 and 2; at 2 the step gives 3, which
            // is past regionEnd 2, so the loop ends.
            if (end == start) {
                // Empty match: step past it to avoid looping forever.
                ++end;
                if (end > matcher.regionEnd()) {
                    break;
                }
            }

            offset = end;
        }
    }

    /**
     * Stops once every match has been consumed.
     */
    private static void deleteText(
        Tree tree, List<int[]> matches, int[] offset)
    {
        Node child = tree.getFirstChild();
        while (child != null && matches.size() > 0) {
            switch (child.getType()) {
            case TEXT : {
                Text text = (Text) child;
                int length = text.getTextLength();
                deleteText(text, matches, offset);
                // Advances by the length read before deletion, because the match positions refer
                // to the original, unmodified joined string.
                offset[0] += length;
                break;
            }
            case ELEMENT :
                deleteText((Element) child, matches, offset);
                break;
            default : break;
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Deletes the parts of the pending matches that lie in this node. As characters are removed,
     * offset_ grows by the same count, so match[0] - offset_ stays relative to the shortened text.
     * Example: a node starting at 10 with "abcdef" and matches [12,14) and [15,20). The first
     * deletes "cd" (start 2, count 2) and is removed; offset_ becomes 12. The second has start 3
     * and end 8, past length 4, so only "f" is cut and match[0] becomes 16. The next node starts
     * at 10 + 6 = 16, so the rest of that match begins at its offset 0.
     */
    private static void deleteText(
        Text text, List<int[]> matches, int[] offset)
    {
        int offset_ = offset[0];
        Iterator<int[]> iter = matches.iterator();
        while (iter.hasNext()) {
            int[] match = iter.next();
            int start = match[0] - offset_;
            int end = match[1] - offset_;
            int len = text.getTextLength();
            // Matches are in ascending order, so a match starting at or beyond this node's
            // remaining text ends the loop for this node.
            if (start < 0 || start >= len) {
                break;
            }
            int count = 0;
            if (end <= len) {
                count = end - start;
                iter.remove();
            } else {
                count = len - start;
                // A match running past this node stays pending, with its start moved to where the
                // next Text node begins.
                match[0] += count;
            }

            text.deleteText(start, count);
            offset_ += count;
        }
    }

    private static final String[] ARG_SPEC = {
        "pattern", "String", null,
        "flags", "String", "",
        "from", "Node", "(context node)",
    };
}
