/*
 * Writes a converted XHTML document, or a single MathML element as a document of its own, to a
 * file through SaveDocument with the given encoding. Both methods bind their namespace to the
 * empty prefix. Both indent by 2 when indentXML is set and pass -1 otherwise.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;

import java.io.File;
import java.io.IOException;

public final class SaveXHTML
{  
    private SaveXHTML()
    {
    }

    /**
     * Characters are written as themselves rather than as entity references, and interoperable
     * output is requested. omitXMLDeclaration is left null, so SaveDocument decides.
     */
    public static void save(Document document, boolean indentXML, String encoding, File file)
        throws IOException
    {
        SaveOptions options = new SaveOptions();
        {
            options.encoding = encoding;
            
            options.preferredPrefixes = XHTML_PREFIX_ENTRIES;
            options.useOriginalPrefixes = false; // XHTML prefix is "" anyway
            
            options.saveCharsAsEntityRefs = false;
            
            options.omitXMLDeclaration = null;
            options.indent = (indentXML ? 2 : -1);
            
            options.favorInteroperability = true;
        }

        SaveDocument.save(document, file, options);
    }
    
    /**
     * Turns off addOpenLines and saves a new Document whose root is elem.copy(), so elem itself is
     * never appended to a second tree.
     */
    public static void saveMathML(Element elem, boolean indentXML, String encoding, File file)
        throws IOException
    {
        SaveOptions options = new SaveOptions();
        {
            options.encoding = encoding;
            
            options.preferredPrefixes = MATHML_PREFIX_ENTRIES;
            options.useOriginalPrefixes = false; // MathML prefix is "" anyway
            
            options.indent = (indentXML ? 2 : -1);
            
            options.addOpenLines = false;
        }
        
        Document document = new Document();
        document.appendChild(elem.copy());

        SaveDocument.save(document, file, options);
    }
    
    private static final PrefixEntry[] XHTML_PREFIX_ENTRIES =
    {
        new PrefixEntry("", Namespace.XHTML)
    };
    
    private static final PrefixEntry[] MATHML_PREFIX_ENTRIES =
    {
        new PrefixEntry("", Namespace.MATHML)
    };
}
