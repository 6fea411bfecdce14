/*
 * Implements XPath unparsed-entity-uri(). The argument becomes a string expression. Each
 * evaluation looks the name up in the entity table stored as a property of the context node's
 * document, and returns the URL of an unparsed entity in external form.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.EntityDecl;
import com.obdelio.xml.load.Entities;
import com.obdelio.xml.load.UnparsedEntityDecl;

import java.net.URL;

// string unparsed-entity-uri(string name)
class UnparsedEntityUriFunction extends Function1
{
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
    {
        final ConvertibleStringExpr expr = arg.makeStringExpr();

        return new ConvertibleStringExpr() {
            public String eval(XNode node, ExprContext ctx)
                throws EvalException
            {
                String name = expr.eval(node, ctx);

                // The entities declared by the DTD are a property of the
                // document.
                XNode doc = node.document();
                if (doc instanceof Node) {
                    Object entities =
                        ((Node) doc).getProperty(Constants.ENTITIES_PROPERTY);
                    if (entities instanceof Entities) {
                        EntityDecl decl = ((Entities) entities).get(name);
                        if (decl instanceof UnparsedEntityDecl) {
                            URL url = decl.getURL();
                            if (url != null) {
                                return url.toExternalForm();
                            }
                        }
                    }
                }
                // This line is reached when the document is not a Node or has no Entities
                // property. It is also reached when the name is undeclared, names a parsed entity,
                // or names an entity without a URL. Each of these cases gives the empty string.
                return "";
            }
        };
    }
}
