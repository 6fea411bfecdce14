/*
 * Holds one Schematron assert or report: a compiled boolean test, its source text, a negation flag
 * and the message to show. check evaluates the test and flips it for a report, so a true result
 * means no message is due. writeXML writes the element back as sch:assert or sch:report. The
 * constructor guarantees a non-empty message by building a default one from localized text.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.BooleanExpr;
import com.obdelio.xml.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

final class Assertion
{
    // -------------------------------------------------------------------------
    // Fields and constructor
    // -------------------------------------------------------------------------

    // Essential state =========================================================
        
    public Assertion(BooleanExpr testExpr, String testString, boolean negative,
                     Message message, URL assertURL)
    {
        this.testExpr = testExpr;
        this.testString = testString;
        this.isNegative = negative;
        this.assertURL = assertURL;

        // Ensure that message is never null and not empty.
        if (message == null || message.parts.length == 0) {
            String messageText;
            // A report fires when its test succeeds and an assert when it fails, hence the two
            // localized keys, each given testString.
            if (negative) {
                messageText = Msg.msg("reportSucceeded", testString);
            } 
            else {
                messageText = Msg.msg("assertFailed", testString);
            }

            // The default message is a single literal Text part resolved against assertURL.
            message = new Message(new Message.Part[] {
                new Message.Text(messageText)
            }, assertURL);
        }

        this.message = message;
    }

    // Public fields ===========================================================
    
    public final BooleanExpr testExpr;
    // Useful for error messages.
    public final String testString;

    /**
     * True for a report; it negates the test result in check and picks the tag in writeXML.
     */
    public final boolean isNegative;

    // Message to be displayed when the test fails (or succeeds in case
    // of negative).
    public final Message message;

    // Base URL for resolving relative URLs in  message.
    public final URL assertURL;

    // -------------------------------------------------------------------------
    // Validator methods
    // -------------------------------------------------------------------------

    public boolean check(XNode context, ValidateExprContext extra)
        throws EvalException
    {
        // Set before eval so relative URLs in the test resolve against this assertion; the value
        // stays on the shared context after return.
        extra.defaultBaseURL = assertURL;

        boolean b = testExpr.eval(context, extra);
        // Example: a report whose test is true returns false, meaning its message must be shown.
        if (isNegative) {
            b = !b;
        }

        return b;
    }

    // -------------------------------------------------------------------------
    // XML serialization
    // -------------------------------------------------------------------------
    
    public void writeXML(Writer wr, int indent)
        throws IOException
    {
        String tag = (isNegative ? "report" : "assert");
        
        KeySpec.writeIndent(wr, indent);
        wr.write("<sch:");
        wr.write(tag);
        
        wr.write(" test=");
        wr.write(XMLText.quoteXML(testString));

        wr.write(">\n");

        indent += 2;
        KeySpec.writeIndent(wr, indent);
        // The message goes on its own line, two spaces deeper than the tag.
        message.writeXML(wr);
        wr.write('\n');

        indent -= 2;
        KeySpec.writeIndent(wr, indent);
        wr.write("</sch:");
        wr.write(tag);
        wr.write(">\n");
    }
}
