/*
 * Implements generate-id() from the first node of the argument's node set, which is the context
 * node when the argument is omitted. The identifier is "gi-" followed by base-36 identity hash
 * codes. An empty node set yields the empty string.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.XNode;

class GenerateIdFunction extends FunctionOpt1 {

    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        throws ParseException {

        final ConvertibleNodeSetExpr expr = arg.makeNodeSetExpr();

        return new ConvertibleStringExpr() {

            public String eval(XNode node, ExprContext ctx)
                throws EvalException {

                NodeIterator iter = expr.eval(node, ctx);
                node = iter.next();

                if (node != null) {
                    StringBuilder sb = new StringBuilder("gi-");

                    // An attribute is identified by two hashes joined by '-': that of its owning
                    // element and that of its name object, not that of the attribute object
                    // itself.
                    if (node instanceof Attribute) {
                        Attribute a = (Attribute) node;
                        sb.append(
                            Integer.toString(
                                System.identityHashCode(a.element), 36));
                        sb.append("-");
                        sb.append(
                            Integer.toString(
                                System.identityHashCode(a.name), 36));
                    } else {
                        // E.g. identity hash 255 gives "gi-73"; a negative hash keeps its minus
                        // sign, giving "gi--..." ids.
                        sb.append(
                            Integer.toString(
                                System.identityHashCode(node), 36));
                    }

                    return sb.toString();
                }

                return "";
            }
        };
    }
}
