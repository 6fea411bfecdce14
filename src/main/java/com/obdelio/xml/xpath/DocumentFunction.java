/*
 * Builds XPath document(). The URI argument becomes a variant expression so that its runtime type
 * can be checked. A URI that is not a node-set is loaded once through the context's getDocument. A
 * node-set URI loads one document per node, and the results are sorted in document order without
 * duplicates. The optional second argument fixes one base URL for every URI.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.URL;
import java.util.ArrayList;

// node-set document(object uri, node-set base?)
class DocumentFunction implements Function
{
    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], PrefixToNamespace prefixToNS)
        throws ParseException
    {
        // No argument, or more than two arguments, is a parse error.
        if (args.length < 1 || args.length > 2) {
            throw new ParseException("expected one or two arguments");
        }

        final ConvertibleVariantExpr uriExpr = args[0].makeVariantExpr();
        final ConvertibleNodeSetExpr baseExpr =
            (args.length == 2) ? args[1].makeNodeSetExpr() : null;

        return new ConvertibleNodeSetExpr() {
            public NodeIterator eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // Relative URIs are resolved against the base URL of the
                // first node of the second argument, if any, otherwise
                // against that of the node containing the URI (or of the
                // context node when the URI is not a node-set).
                URL base = null;
                // The base node-set is evaluated before the URI; if it is empty, base stays null.
                if (baseExpr != null) {
                    XNode first = baseExpr.eval(node, ctx).next();
                    if (first != null) {
                        base = first.getBaseURL();
                    }
                }

                Variant uri = uriExpr.eval(node, ctx);
                if (!uri.isNodeSet()) {
                    // A string, number or boolean URI is converted to a string. With a second
                    // argument, its base is used even when it is null because that node-set was
                    // empty.
                    return ctx.getDocument(uri.convertToString(),
                               (baseExpr != null) ? base : node.getBaseURL());
                }

                ArrayList<XNode> list = new ArrayList<XNode>();
                NodeIterator iter = uri.convertToNodeSet();
                XNode n;
                while ((n = iter.next()) != null) {
                    // Each node's string-value is a URI. Without a second argument it resolves
                    // against that node's own base URL, so URIs taken from different files resolve
                    // differently.
                    NodeIterator docs =
                        ctx.getDocument(Converter.toString(n),
                            (baseExpr != null) ? base : n.getBaseURL());
                    XNode doc;
                    while ((doc = docs.next()) != null) {
                        list.add(doc);
                    }
                }

                // Sorting in document order, followed by UniqueNodeIterator, drops duplicate nodes
                // when several URIs yield the same node.
                XNode[] nodes = list.toArray(new XNode[list.size()]);
                return new UniqueNodeIterator(
                    NodeListSorter.sort(new ArrayNodeIterator(nodes),
                                        new DocumentOrderComparator()));
            }
        };
    }
}
