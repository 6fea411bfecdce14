/*
 * Represents a Schematron diagnostic message as an ordered array of parts: literal text, the name
 * of a node, or the string value of an expression. format sets the message's base URL on the
 * validation context once, then lets each part append its text to one buffer in order. writeXML
 * writes the parts back as Schematron markup in the same order. Part is the common interface, so
 * both Message methods only loop over the array.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.StringExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

final class Message
{
    // -------------------------------------------------------------------------
    // Fields and constructor
    // -------------------------------------------------------------------------

    // Essential state =========================================================
    
    public final Part[] parts;
    
    // Base URL for resolving relative URLs in parts.
    public final URL msgURL;

    public Message(Part[] parts, URL msgURL)
    {
        this.parts = parts;
        this.msgURL = msgURL;        
    }

    // -------------------------------------------------------------------------
    //  parts
    // -------------------------------------------------------------------------

    public interface Part
    {
        /**
         * Appends this part's text, computed at the given context node, to buffer; evaluating a
         * part may throw EvalException.
         */
        public void format(XNode context, ValidateExprContext extra,
                           StringBuilder buffer)
            throws EvalException;

        /**
         * Writes this part as Schematron markup with no indentation or line break.
         */
        public void writeXML(Writer wr)
            throws IOException;
    }

    // Literal text part of a message.
    public static final class Text implements Part
    {
        public Text(String text)
        {
            this.text = text;
        }

        public void format(XNode context, ValidateExprContext extra,
                           StringBuilder buffer)
            throws EvalException
        {
            buffer.append(text);            
        }

        public void writeXML(Writer wr)
            throws IOException
        {
            // Literal text is escaped on output, so characters such as '<' and '&' in the message
            // stay text.
            wr.write(XMLText.escapeXML(text));
        }
        
        // Not null.
        public final String text;        
    }

    /**
     * Part that outputs a qualified node name, of the context node or of a node selected by a
     * path.
     */
    public static final class Name implements Part
    {
        public Name(NodeSetExpr path, String pathString)
        {
            this.pathExpr = path;
            this.pathString = pathString;
        }

        public void format(XNode context, ValidateExprContext extra,
                           StringBuilder buffer)
            throws EvalException
        {
            com.obdelio.xml.name.Name name;

            if (pathExpr == null) {
                // Current's context name.
                name = context.name();
            }
            else {
                // Name of the first node selected by path.
                NodeIterator en = pathExpr.eval(context, extra);
                // Only the first selected node matters; an empty selection gives a null name and
                // thus empty text.
                XNode node = en.next();
                name = (node == null) ? null : node.name();
            }

            String text;
            if (name == null) {
                text = "";
            }
            else {
                // The name is formatted with the context node's prefix map, even when the node
                // came from pathExpr.
                text = name.format(true, context.namespacePrefixMap());
            }

            buffer.append(text);
        }

        public void writeXML(Writer wr)
            throws IOException
        {
            wr.write("<sch:name");

            // A null pathString writes a bare sch:name, the form that stands for the context
            // node's name.
            if (pathString != null) {
                wr.write(" path=");
                wr.write(XMLText.quoteXML(pathString));
            }

            wr.write("/>");
        }

        // May be null.
        public final NodeSetExpr pathExpr;
        public final String pathString;
    }

    /**
     * Part that outputs the string value of an expression evaluated at the context node.
     */
    public static final class ValueOf implements Part
    {
        public ValueOf(StringExpr select, String selectString)
        {
            this.selectExpr = select;
            this.selectString = selectString;
        }

        public void format(XNode context, ValidateExprContext extra,
                           StringBuilder buffer)
            throws EvalException
        {
            String text = selectExpr.eval(context, extra);
            buffer.append(text);
        }

        public void writeXML(Writer wr)
            throws IOException
        {
            wr.write("<sch:value-of");

            wr.write(" select=");
            wr.write(XMLText.quoteXML(selectString));

            wr.write("/>");
        }

        // Never null.
        public final StringExpr selectExpr;
        // Never null.        
        public final String selectString;
    }

    // -------------------------------------------------------------------------
    // Validator methods
    // -------------------------------------------------------------------------

    public String format(XNode context, ValidateExprContext extra)
        throws EvalException
    {
        StringBuilder sb = new StringBuilder();

        // Set once before the loop, so every part resolves relative URLs against msgURL; the
        // setting is left on extra.
        extra.defaultBaseURL = msgURL;
        for (int i = 0; i < parts.length; ++i) {
            // Parts append in array order; if one throws, the partial text in sb is discarded.
            parts[i].format(context, extra, sb);
        }

        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // XML serialization
    // -------------------------------------------------------------------------

    public void writeXML(Writer wr)
        throws IOException
    {
        // An empty parts array writes nothing.
        for (int i = 0; i < parts.length; ++i) {
            parts[i].writeXML(wr);            
        }
    }
}
