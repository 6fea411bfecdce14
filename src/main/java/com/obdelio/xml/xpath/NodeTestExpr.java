package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Uses the node test of a step, a {@link Pattern}, as a predicate of a
 * {@link FilterExpr}.
 */
class NodeTestExpr implements BooleanExpr
{
    private Pattern test;

    NodeTestExpr(Pattern test)
    {
        this.test = test;
    }

    public boolean eval(XNode node, ExprContext ctx)
        throws EvalException
    {
        // ctx is passed on because some patterns, such as KeyPattern, need it.
        return test.matches(node, ctx);
    }
}
