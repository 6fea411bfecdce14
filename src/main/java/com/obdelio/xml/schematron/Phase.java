/*
 * Validates a document against one Schematron phase by walking the whole tree in document order
 * and offering each visited node to the rules of every pattern in the phase. The phase's own let
 * variables stay pushed on the context's variable stack for the whole walk. Each pattern's let
 * variables are evaluated once against the document, cached, and pushed only while that pattern's
 * rules run. The public validate covers the document node and its top-level children, and the
 * private validate covers an element's attributes and children and recurses.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.Variant;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

final class Phase
{
    public final String id;
    /**
     * Variables declared on the phase itself; they are evaluated with the document as context node
     * and are visible to every rule of every pattern during validate.
     */
    public final LetVariable[] letVariables;
    /**
     * Active patterns, applied in array order to each visited node; the same index selects the
     * pattern's cached variable table.
     */
    public final Pattern[] patterns;
    
    public Phase(String id, LetVariable[] letVariables, Pattern[] patterns)
    {
        this.id = id;
        this.letVariables = letVariables;
        this.patterns = patterns;
    }

    public void validate(Document document, ValidateExprContext context, 
                         ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        // Phase variables go on the stack first, so pattern and rule variables pushed later can
        // refer to them or shadow them; they are popped at the end of this method.
        if (letVariables.length > 0) {
            context.pushVariables(letVariables, document);
        }
      
        // The let variables of each pattern are evaluated only once, with 
        // the document as context node.
        int np = patterns.length;
        // Parallel to patterns: slot ip holds the evaluated variables of pattern ip, or null when
        // that pattern declares none, and is reused for every node of the walk.
        LinearHashtable<String, Variant>[] hashtables = 
            new LinearHashtable[patterns.length];
      
        for (int ip = 0; ip < np; ++ip) {
            Pattern pattern = patterns[ip];

            LinearHashtable<String, Variant> hashtable = null;
            if (pattern.letVariables.length > 0) {
                // Pushing before evaluation lets a pattern variable use phase variables and
                // earlier variables of the same pattern; popping right away keeps the stack
                // balanced, since the table is pushed again only around that pattern's rules.
                hashtable = context.pushVariables(pattern.letVariables,
                                                  document);
                context.popVariables();
            }
        
            hashtables[ip] = hashtable;
        }
      
        // The document node itself is offered to each pattern first, so rules whose context
        // matches the document node fire once here.
        for (int ip = 0; ip < np; ++ip) {
            Rule[] rules = patterns[ip].rules;
            LinearHashtable<String, Variant> hashtable = hashtables[ip];
            if (hashtable != null) {
                context.pushVariables(hashtable);
            }
            
            // Apply first matching rule only.
            for (Rule rule : rules) {
                // apply returns true as soon as the rule's context matches, even if its assertions
                // failed, so later rules of the same pattern are skipped for this node.
                if (rule.apply(document, context, diagnostics)) {
                    break;
                }
            }

            if (hashtable != null) {
                context.popVariables();
            }            
        }

        // Check whether one of the children of the current node 
        // (i.e. the Document) might be selected by any of the rules.
        for (Node child = document.getFirstChild();
             child != null; child = child.getNextSibling()) {
            boolean applyRules = false;
            boolean recurse = false;

            // Elements fall through into the comment and processing-instruction case, so all three
            // get rules applied but only elements are descended into; text and other node types
            // are skipped.
            switch (child.getType()) {
            case ELEMENT:
                recurse = true;
            case COMMENT:
            case PROCESSING_INSTRUCTION:
                applyRules = true;
                break;
            default:
                break;
            }

            if (applyRules) {
                for (int ip = 0; ip < np; ++ip) {
                    Rule[] rules = patterns[ip].rules;
                    LinearHashtable<String, Variant> hashtable = hashtables[ip];
                    if (hashtable != null) {
                        context.pushVariables(hashtable);
                    }

                    // Apply first matching rule only.
                    for (Rule rule : rules) {
                        if (rule.apply(child, context, diagnostics)) {
                            break;
                        }
                    }

                    if (hashtable != null) {
                        context.popVariables();
                    }
                }

                if (recurse) {
                    // Rules run on the element before its attributes and descendants, giving a
                    // pre-order walk; the cached tables are passed down rather than re-evaluated.
                    validate((Element) child, context, hashtables, diagnostics);
                }
            }
        }
      
        if (letVariables.length > 0) {
            context.popVariables();
        }      
    }

    /**
     * Assumes the phase variables are already pushed and takes the per-pattern tables built by the
     * public validate.
     */
    private void validate(Element element, ValidateExprContext context, 
                          LinearHashtable<String, Variant>[] hashtables,
                          ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        int np = patterns.length;
      
        // 1: Check whether one of the attributes of the current node might 
        // be selected by any of the rules.
 
        Iterator<Attribute> attributes = element.getAttributes();
        // Attributes are tested before child nodes, so diagnostics for an element's attributes
        // come ahead of those for its content.
        while (attributes.hasNext()) {
            Attribute attribute = attributes.next();

            for (int ip = 0; ip < np; ++ip) {
                Rule[] rules = patterns[ip].rules;
                LinearHashtable<String, Variant> hashtable = hashtables[ip];
                if (hashtable != null) {
                    context.pushVariables(hashtable);
                }
                
                // Apply first matching rule only.
                for (Rule rule : rules) {
                    if (rule.apply(attribute, context, diagnostics)) {
                        break;
                    }
                }

                if (hashtable != null) {
                    context.popVariables();
                }            
            }
        }
                  
        // 2: Check whether one of the children of the current node might be
        // selected by any of the rules.
        
        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            boolean applyRules = false;
            boolean recurse = false;

            // Same fall-through as for the document's children: elements, comments and processing
            // instructions are matched, only elements are recursed into.
            switch (child.getType()) {
            case ELEMENT:
                recurse = true;
            case COMMENT:
            case PROCESSING_INSTRUCTION:
                applyRules = true;
                break;
            default:
                break;
            }

            if (applyRules) {
                for (int ip = 0; ip < np; ++ip) {
                    Rule[] rules = patterns[ip].rules;
                    LinearHashtable<String, Variant> hashtable = hashtables[ip];
                    if (hashtable != null) {
                        context.pushVariables(hashtable);
                    }
                    
                    // Apply first matching rule only.
                    for (Rule rule : rules) {
                        if (rule.apply(child, context, diagnostics)) {
                            break;
                        }
                    }

                    if (hashtable != null) {
                        context.popVariables();
                    }            
                }

                if (recurse) {
                    validate((Element) child, context, hashtables, diagnostics);
                }
            }
        }        
    }

    /**
     * Writes the phase at the given indent, its let variables two spaces deeper followed by a
     * blank line when there are any, then one sch:active line per pattern.
     */
    public void writeXML(Writer output, int indent)
        throws IOException
    {   
        KeySpec.writeIndent(output, indent);
        output.write("<sch:phase id=");
        output.write(XMLText.quoteXML(id));
        output.write(">\n");

        if (letVariables.length > 0) {
            for (LetVariable var : letVariables) {
                var.writeXML(output, indent + 2);
            }
            output.write('\n');
        }
 
        // Only pattern ids are written here, not the pattern bodies.
        for (Pattern pattern : patterns) {
            // <sch:active pattern="..."/>
            writeActive(pattern.id, output, indent + 2);
        }
                      
        KeySpec.writeIndent(output, indent);
        output.write("</sch:phase>\n");
    }

    private void writeActive(String pattern, Writer output, int indent)
        throws IOException
    {
        KeySpec.writeIndent(output, indent);
        output.write("<sch:active pattern=");
        output.write(XMLText.quoteXML(pattern));
        output.write("/>\n");
    }
}
