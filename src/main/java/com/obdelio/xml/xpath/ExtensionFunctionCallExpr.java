package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

/**
 * A call to a Java method, that is, to a function whose namespace is
 * <code>java:</code><i>class name</i>. See {@link ExtensionFunctions}.
 */
class ExtensionFunctionCallExpr extends ConvertibleVariantExpr
{
    private Name name;
    private VariantExpr[] args;

    ExtensionFunctionCallExpr(Name name, VariantExpr[] args)
    {
        this.name = name;
        this.args = args;
    }

    public Variant eval(XNode node, ExprContext ctx)
        throws EvalException
    {
        // Arguments are evaluated left to right, and each is converted to a Java object before the
        // method is called.
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; ++i) {
            values[i] = args[i].eval(node, ctx).convertToObject();
        }

        return toVariant(ExtensionFunctions.call(name, values));
    }

    /**
     * Wraps the result of a Java method: strings, numbers, booleans, nodes
     * and node iterators become the XPath values; other objects are wrapped
     * in an {@link ObjectVariant}.
     */
    static Variant toVariant(Object value)
    {
        // A method may return a Variant, which is passed through unchanged.
        if (value instanceof Variant) {
            return (Variant) value;
        } else if (value instanceof String) {
            return new StringVariant((String) value);
        } else if (value instanceof Number) {
            // Every Number becomes a double, so a long above 2^53 can lose precision.
            return new NumberVariant(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ?
                Variant.TRUE : Variant.FALSE;
        } else if (value instanceof NodeIterator) {
            return new NodeSetVariant((NodeIterator) value);
        } else if (value instanceof XNode) {
            // A single node becomes a node-set of one node.
            return new NodeSetVariant(new SingleNodeIterator((XNode) value));
        } else {
            // A null result also falls through to here and is wrapped as it is.
            return new ObjectVariant(value);
        }
    }
}
