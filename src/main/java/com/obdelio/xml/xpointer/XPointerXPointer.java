package com.obdelio.xml.xpointer;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;

import java.util.ArrayList;

/**
 * An <code>xpointer()</code> pointer: an XPath 1.0 node-set expression 
 * evaluated with the document node as its context node. Its prefixes are
 * those bound by the <code>xmlns()</code> parts which precede it.
 */
public final class XPointerXPointer extends SimpleXPointer
{
    private final String expression;
    private final PrefixToNamespace prefixToNS;

    /**
     * @param expression the unescaped scheme data
     * @param prefixToNS the <code>xmlns()</code> bindings in scope
     */
    public XPointerXPointer(String expression, PrefixToNamespace prefixToNS)
    {
        this.expression = expression;
        this.prefixToNS = prefixToNS;
    }

    /**
     * Returns the selected nodes, in document order. Attributes and namespace
     * nodes, which cannot be included, are left out.
     *
     * @exception XPointerException if the expression cannot be parsed or
     * evaluated
     */
    public Node[] findNodes(Document doc, ExprContext context)
        throws XPointerException
    {
        // Parsed here, not by XPointer.parse, so that a syntax error in one
        // pointer part does not prevent the next parts from being tried.
        NodeSetExpr expr;
        try {
            // Parsed anew at each call with the bindings captured when this part was parsed.
            expr = ExprParser.parseNodeSetExpr(expression, prefixToNS);
        } catch (ParseException e) {
            throw new XPointerException("invalid XPath expression '" + 
                                        expression + "': " + 
                                        ThrowableUtil.reason(e));
        }

        ArrayList<Node> nodes = new ArrayList<Node>();
        try {
            // The document node is the context node.
            NodeIterator iter = expr.eval(doc, context);
            XNode node;
            while ((node = iter.next()) != null) {
                // Nodes that are not Node instances are skipped, and an empty result gives an
                // empty array, not null.
                if (node instanceof Node) {
                    nodes.add((Node) node);
                }
            }
        } catch (EvalException e) {
            throw new XPointerException("cannot evaluate '" + expression + 
                                        "': " + ThrowableUtil.reason(e));
        }

        return nodes.toArray(new Node[nodes.size()]);
    }
}
