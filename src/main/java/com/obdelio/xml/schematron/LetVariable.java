/*
 * Binds a Schematron let variable: a name, a compiled value expression, its source text and the
 * URL it came from. getValue sets that URL on the shared validation context, evaluates the
 * expression at the given node and returns the result, passing node-set results into a
 * PermanentNodeSetVariant. writeXML writes the variable back as an sch:let element.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.PermanentNodeSetVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

final class LetVariable
{
    // -------------------------------------------------------------------------
    // Fields and constructors
    // -------------------------------------------------------------------------

    // Essential state =========================================================
    
    public LetVariable(String name, VariantExpr valueExpr, String valueString,
                       URL letURL)
    {
        this.name = name;
        this.valueExpr = valueExpr;
        this.valueString = valueString;

        this.letURL = letURL;
    }

    // Public fields ===========================================================    
    
    public final String name;
  
    public final VariantExpr valueExpr;
    public final String valueString; // useful for error messages

    // Base URL for resolving relative URLs used in valueString.    
    public final URL letURL;

    // -------------------------------------------------------------------------
    //  Value
    // -------------------------------------------------------------------------

    public Variant getValue(XNode context, ValidateExprContext extra)
        throws EvalException
    {
        // Must precede eval so relative URLs in the expression resolve against letURL; it remains
        // set on extra afterwards.
        extra.defaultBaseURL = letURL;
        
        Variant value = valueExpr.eval(context, extra);

        if (value.isNodeSet()) {
            // Node-set values are kept in a PermanentNodeSetVariant.
            NodeIterator en = value.convertToNodeSet();
            // The node iterator of the evaluated variant is passed to PermanentNodeSetVariant,
            // which is returned instead of the original variant; strings, numbers and booleans are
            // returned as evaluated.
            value = new PermanentNodeSetVariant(en);            
        }

        return value;
    }

    // -------------------------------------------------------------------------
    // XML serialization    
    // -------------------------------------------------------------------------

    public void writeXML(Writer wr, int indent)
        throws IOException
    {
        KeySpec.writeIndent(wr, indent);
        wr.write("<sch:let");

        wr.write(" name=\"");
        wr.write(name);
        wr.write('"');

        wr.write(" value=");
        // XMLText.quoteXML supplies the surrounding quotes itself, which is why no quote is
        // written after "value=".
        wr.write(XMLText.quoteXML(valueString));

        wr.write("/>\n");                
    }
}
