/*
 * Resolves a $name reference at each evaluation by asking the evaluation context for its value,
 * passing along the context node.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

/**
 * A variable reference: <code>$name</code>.
 */
class VariableExpr extends ConvertibleVariantExpr
{
    private Name name;

    VariableExpr(Name name)
    {
        this.name = name;
    }

    public Variant eval(XNode node, ExprContext ctx)
        throws EvalException
    {
        Variant value = ctx.getVariableValue(name, node);
        // A null from the context means the name has no binding, which is reported as an
        // evaluation error.
        if (value == null) {
            throw new EvalException("undefined variable '" + name + "'");
        }

        return value;
    }
}
