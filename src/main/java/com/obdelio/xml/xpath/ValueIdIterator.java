package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;

/**
 * Iterates over the elements whose IDs are listed in the string-values of
 * the nodes of a node-set (the <code>id()</code> function).
 */
class ValueIdIterator implements NodeIterator
{
    private XNode context;
    private NodeIterator values;
    private ExprContext ctx;
    /**
     * The IDs of the current value. null until the first value is read.
     */
    private Iterator ids;

    /**
     * @param context the node whose document is searched
     * @param values the nodes containing the IDs
     */
    ValueIdIterator(XNode context, NodeIterator values, ExprContext ctx)
    {
        this.context = context;
        this.values  = values;
        this.ctx     = ctx;
    }

    public XNode next()
        throws EvalException
    {
        // Loops so that a value listing no known ID is skipped instead of ending the iteration.
        while (true) {
            if (ids != null) {
                XNode node = ids.next();
                if (node != null) {
                    return node;
                }
            }

            XNode value = values.next();
            if (value == null) {
                return null;
            }

            // Results are neither sorted nor deduplicated here. An ID listed twice yields its
            // element twice.
            ids = new Iterator(context, Converter.toString(value), ctx);
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Iterates over the elements whose IDs are listed in a string.
     * IDs which are not found are skipped.
     */
    static final class Iterator implements NodeIterator
    {
        private XNode context;
        private String[] ids;
        private ExprContext ctx;
        private int index;

        Iterator(XNode context, String ids, ExprContext ctx)
        {
            this.context = context;
            // The string is split into IDs by XMLText.splitList.
            this.ids     = XMLText.splitList(ids);
            this.ctx     = ctx;
        }

        public XNode next()
            throws EvalException
        {
            while (index < ids.length) {
                // index moves on before the lookup, so a missing ID is not looked up again.
                XNode node = ctx.findElementWithId(context, ids[index++]);
                if (node != null) {
                    return node;
                }
            }

            return null;
        }
    }
}
