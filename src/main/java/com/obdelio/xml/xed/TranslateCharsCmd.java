/*
 * Implements translate-chars, which maps characters in the text of a node and its descendants in
 * the manner of XPath translate. The command parses from, to and an optional node. translateChars
 * then recurses through element and document children and rewrites text, comment and
 * processing-instruction content.
 */
package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

final class TranslateCharsCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "from",  "String",  null,
        "to",    "String",  null,
        "node",  "Node",    "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext evalCtx, Script scriptCtx, 
                               Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(args, ARG_SPEC, 
            "translate-chars", contextNode, evalCtx, scriptCtx);

        char[] from = ((String) arguments[0]).toCharArray();
        char[] to = ((String) arguments[1]).toCharArray();

        translateChars((Node) arguments[2], from, to);
    }

    private static void translateChars(Node node, char[] from, char[] to)
    {
        switch (node.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION: {
            StringBuilder sb = new StringBuilder();

            TextNode text = (TextNode) node;
            char[] textChars = text.getTextChars();

            for (int i = 0; i < textChars.length; i++) {
                char c = textChars[i];

                // The first occurrence in from wins, so later duplicates in from have no effect.
                int index = -1;
                for (int j = 0; j < from.length; j++) {
                    if (c == from[j]) {
                        index = j;
                        break;
                    }
                }

                // Example: from "abc" and to "x" map 'a' to 'x' and delete 'b' and 'c'; extra
                // characters in to are never used.
                if (index < 0) {
                    sb.append(c);
                } else if (index < to.length) {
                    sb.append(to[index]);
                }
                // else skip char.
            }

            // The text is reset even when nothing changed.
            text.setText(sb.toString());
            break;
        }

        // Only child nodes are visited; attribute values are left as they are, and other node
        // types are ignored.
        case ELEMENT:
        case DOCUMENT: {
            Tree tree = (Tree) node;
            Node child = tree.getFirstChild();
            while (child != null) {
                translateChars(child, from, to);

                child = child.getNextSibling();
            }
            break;
        }

        default:
            break;
        }
    }
}
