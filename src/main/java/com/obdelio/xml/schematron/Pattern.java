/*
 * Holds a Schematron pattern: an optional id, its let variables and its rules. writeXML writes an
 * sch:pattern element whose children are indented two more spaces: the let variables, then a blank
 * line if there were any, then the rules with a blank line between each two. Both arrays must be
 * non-null, since their lengths are read.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;

import java.io.IOException;
import java.io.Writer;

final class Pattern
{
    // -------------------------------------------------------------------------
    // Fields and constructor
    // -------------------------------------------------------------------------

    // Essential state =========================================================    
    
    public Pattern(String id, LetVariable[] letVariables, Rule[] rules)
    {
        this.id = id;

        this.letVariables = letVariables;

        this.rules = rules;
    }

    // Public fields ===========================================================
    
    // Optional. May be null.
    public final String id;
    
    public final LetVariable letVariables[];
    
    public final Rule[] rules;

    // -------------------------------------------------------------------------
    // XML serialization
    // -------------------------------------------------------------------------

    public void writeXML(Writer wr, int indent)
        throws IOException
    {
        KeySpec.writeIndent(wr, indent);
        wr.write("<sch:pattern");

        if (id != null) {
            wr.write(" id=");
            wr.write(XMLText.quoteXML(id));            
        }
        
        wr.write(">\n");

        // With no let variables, neither variables nor the separating blank line are written.
        if (letVariables.length > 0) {
            for (LetVariable letVariable : letVariables) {
                letVariable.writeXML(wr, indent+2);
            }
            
            wr.write('\n');
        }

        for (int i = 0, len = rules.length; i < len; ++i) {
            // A newline goes before every rule but the first, so rules are separated without a
            // trailing blank line.
            if (i > 0) {
                wr.write('\n');
            }

            rules[i].writeXML(wr, indent+2);
        }

        KeySpec.writeIndent(wr, indent);
        wr.write("</sch:pattern>\n");        
    }    
}
