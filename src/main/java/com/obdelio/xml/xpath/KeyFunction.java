/*
 * Implements the XPath key() function. makeCallExpr checks the argument count, turns the first
 * argument into a string expression and the second into a variant expression, and returns a
 * node-set expression. That expression looks up keyed nodes through the ExprContext, gathers every
 * lookup's results into one list, sorts them in document order and wraps them in
 * UniqueNodeIterator. parseName turns the evaluated key name into a Name, using the prefix
 * mappings captured when the call was parsed.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;

// node-set key(string name, object value)
class KeyFunction implements Function
{
    public ConvertibleExpr makeCallExpr(ConvertibleExpr args[], final PrefixToNamespace prefixToNS)
        throws ParseException
    {
        // The argument count is checked at parse time, so a wrong call fails with a ParseException
        // before any evaluation.
        if (args.length != 2) {
            throw new ParseException("expected two arguments");
        }

        final ConvertibleStringExpr nameExpr = args[0].makeStringExpr();
        final ConvertibleVariantExpr valueExpr = args[1].makeVariantExpr();

        return new ConvertibleNodeSetExpr() {
            public NodeIterator eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                // The key name is evaluated anew on each call, so it may be computed; an invalid
                // QName or undeclared prefix throws EvalException here.
                Name name = parseName(nameExpr.eval(node, ctx), prefixToNS);
                Variant value = valueExpr.eval(node, ctx);

                // A node-set value gives the union of the nodes keyed by
                // the string-value of each of its nodes.
                ArrayList<XNode> list = new ArrayList<XNode>();
                if (value.isNodeSet()) {
                    NodeIterator values = value.convertToNodeSet();
                    XNode v;
                    while ((v = values.next()) != null) {
                        add(ctx.getKeyedNodes(name, Converter.toString(v),
                                              node), list);
                    }
                } else {
                    add(ctx.getKeyedNodes(name, value.convertToString(), node),
                        list);
                }

                // Separate lookups can return the same node, for example when two nodes of the
                // value node-set both have the string-value "a". The list is therefore sorted in
                // document order before being wrapped in UniqueNodeIterator.
                XNode[] nodes = list.toArray(new XNode[list.size()]);
                return new UniqueNodeIterator(
                    NodeListSorter.sort(new ArrayNodeIterator(nodes),
                                        new DocumentOrderComparator()));
            }
        };
    }

    /**
     * Drains the iterator into the list, leaving the iterator exhausted.
     */
    private static void add(NodeIterator iter, ArrayList<XNode> list)
        throws EvalException
    {
        XNode node;
        while ((node = iter.next()) != null) {
            list.add(node);
        }
    }

    /**
     * Parses a QName. An unprefixed name is in no namespace.
     */
    static Name parseName(String qname, PrefixToNamespace prefixToNS)
        throws EvalException
    {
        // Whitespace is trimmed before parsing, so " k " names the same key as "k"; a null result
        // means the QName is invalid or its prefix is undeclared.
        Name name = Name.parse(qname.trim(), true, prefixToNS);
        if (name == null) {
            throw new EvalException("'" + qname + "' is not a valid QName " +
                                    "or has an undeclared prefix");
        }

        return name;
    }
}
