/*
 * Describes one key: its name, a match pattern, a use expression and their source texts. writeXML
 * writes it as an xslt:key element, declaring a prefix on that same element when the key name is
 * in a namespace. writeIndent is the package's shared indentation helper, also called by the
 * assertion, let and pattern serializers.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

final class KeySpec
{
    // -------------------------------------------------------------------------
    // Fields and constructor
    // -------------------------------------------------------------------------

    // Essential state =========================================================    
    
    public KeySpec(Name keyName, com.obdelio.xml.xpath.Pattern matchPattern,
                   String matchString, VariantExpr useExpr, String useString,
                   URL specURL)
    {
        this.keyName = keyName;

        this.matchPattern = matchPattern;
        this.matchString = matchString;

        this.useExpr = useExpr;
        this.useString = useString;

        this.specURL = specURL;
    }
    
    // Public fields ===========================================================

    public final Name keyName;

    public final com.obdelio.xml.xpath.Pattern matchPattern;
    public final String matchString; // useful for messages

    public final VariantExpr useExpr;
    public final String useString; // useful for messages

    // Base URL for resolving relative URLs in matchString and useString.
    public final URL specURL;

    // -------------------------------------------------------------------------
    // XML synthesis
    // -------------------------------------------------------------------------

    public void writeXML(Writer wr, int indent)
        throws IOException
    {
        writeIndent(wr, indent);

        wr.write("<xslt:key name=");

        // Compared by identity with Namespace.NONE, so only that exact object counts as no
        // namespace.
        Namespace ns = keyName.namespace;
        if (ns == Namespace.NONE) {
            wr.write('"');
            wr.write(keyName.localPart);
            wr.write('"');
        }
        else {
            // The fixed prefix __keyns__ is bound on this very element, so the qualified key name
            // does not depend on any prefix declared elsewhere.
            wr.write("\"__keyns__:");
            wr.write(keyName.localPart);
            wr.write("\" xmlns:__keyns__=");
            wr.write(XMLText.quoteXML(ns.uri));
        }
        
        wr.write(" match=");
        wr.write(XMLText.quoteXML(matchString));

        wr.write(" use=");
        wr.write(XMLText.quoteXML(useString));        
        
        wr.write("/>\n");
    }

    // Package-private XML utility methods =====================================

    static void writeIndent(Writer wr, int indent)
        throws IOException
    {
        // Writes indent spaces one at a time; zero or a negative indent writes nothing.
        while (indent > 0) {
            wr.write(' ');
            --indent;
        }
    }
}
