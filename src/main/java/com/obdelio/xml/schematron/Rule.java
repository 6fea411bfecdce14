/*
 * Tests one rule against a single node: if its context pattern matches, the rule's let variables
 * are evaluated for that node and every assertion is checked. Each failed assertion adds one
 * semantic-error diagnostic anchored at the nearest element. The boolean result tells callers
 * whether the rule matched, which they use to apply only the first matching rule of a pattern.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

final class Rule
{
    public final com.obdelio.xml.xpath.Pattern contextPattern;    
    /**
     * Source text of the context pattern, kept so writeXML can write it back.
     */
    public final String contextString;
    public final LetVariable[] letVariables;
    public final Assertion[] assertions;

    public Rule(com.obdelio.xml.xpath.Pattern contextPattern, 
                String contextString, 
                LetVariable[] letVariables, Assertion[] assertions)
    {
        this.contextPattern = contextPattern;
        this.contextString = contextString;
        this.letVariables = letVariables;
        this.assertions = assertions;
    }

    public boolean apply(XNode contextNode, ValidateExprContext context,
                         ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        // No match: nothing is pushed or reported, and the caller goes on to the next rule.
        if (!contextPattern.matches(contextNode, context)) {
            return false;
        }

        if (letVariables.length > 0) {
            // Rule variables use the matched node as context and stay pushed while assertions and
            // their messages are evaluated.
            context.pushVariables(letVariables, contextNode);
        }
     
        for (Assertion assertion : assertions) {
            if (!assertion.check(contextNode, context)) {
                XNode origin; // Document or Element
                
                // Diagnostics need an element: attributes, text, comments and processing
                // instructions report on their parent, elements on themselves, and any other node
                // on its document.
                switch (contextNode.type()) {
                case TEXT:
                case COMMENT:
                case PROCESSING_INSTRUCTION:
                case ATTRIBUTE:
                    origin = contextNode.parent();
                    break;
                case ELEMENT:
                    origin = contextNode;
                    break;
                default:
                    origin = contextNode.document();
                    break;
                }
                
                Element node;
                // A Document origin is replaced by its root element; for example a comment at the
                // top level of the document is reported on the root element.
                if (origin instanceof Document) {
                    node = ((Document) origin).getRootElement();
                } else {
                    node = (Element) origin;
                }

                String text = assertion.message.format(contextNode, context);
                Diagnostic diagnostic = new DiagnosticImpl(node, text,
                                                           Diagnostic.Severity.SEMANTIC_ERROR);
                diagnostics.add(diagnostic);
            }
        }
      
        if (letVariables.length > 0) {
            context.popVariables();
        }
      
        // True means matched, not valid; assertion failures are reported only through diagnostics.
        return true;
    }

    public void writeXML(Writer output, int indent)
        throws IOException
    {   
        KeySpec.writeIndent(output, indent);
        output.write("<sch:rule context=");
        output.write(XMLText.quoteXML(contextString));
        output.write(">\n");

        if (letVariables.length > 0) {
            for (LetVariable var : letVariables) {
                var.writeXML(output, indent + 2);
            }
            output.write('\n');
        }
 
        for (Assertion assertion : assertions) {
            assertion.writeXML(output, indent + 2);
        }
                      
        KeySpec.writeIndent(output, indent);
        output.write("</sch:rule>\n");
    }
}
