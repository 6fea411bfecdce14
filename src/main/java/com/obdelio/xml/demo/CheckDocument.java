package com.obdelio.xml.demo;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.LoadOptions;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads a document with its grammar, prints the diagnostics and saves the document indented.
 * <p>The grammar is found by LoadDocument: the DTD of the DOCTYPE, the W3C XML Schema of
 * xsi:schemaLocation or xsi:noNamespaceSchemaLocation, or the schema of an xml-model processing
 * instruction. The document is saved to <i>out.xml</i>, or to the standard output.
 * <p>Run: <code>java -cp target/w2x.jar com.obdelio.xml.demo.CheckDocument in.xml [out.xml]</code>
 */
public final class CheckDocument
{
    public static void main(String[] args) throws Exception
    {
        // Exit status is 2 for a usage error, 1 when the document has errors and 0 otherwise.
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: CheckDocument in.xml [out.xml]");
            System.exit(2);
        }

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        ArrayList<LoadError> warnings = new ArrayList<LoadError>();
        // ADD_LINE_COLUMN gives the elements the line and column that format prints.
        Document doc = LoadDocument.load(new File(args[0]),
            LoadOptions.ADD_DECLARED_PREFIXES | LoadOptions.ADD_LINE_COLUMN |
            LoadOptions.ADD_XML_DECLARATION,
            null, errors, warnings);

        // Errors and warnings of the grammar itself.
        for (LoadError warning : warnings) {
            System.err.println(LoadErrorImpl.format(warning, true));
        }
        for (LoadError error : errors) {
            System.err.println(LoadErrorImpl.format(error, false));
        }

        // A null result is reported as "no grammar". The document is still saved.
        Diagnostic[] diagnostics = DiagnosticUtil.checkDocument(doc);
        if (diagnostics == null) {
            System.err.println(args[0] + ": no grammar");
        } else {
            for (Diagnostic diagnostic : diagnostics) {
                System.err.println(format(args[0], diagnostic));
            }
        }

        // The document is saved whatever the diagnostics say.
        if (args.length > 1) {
            SaveDocument.save(doc, new File(args[1]), new SaveOptions());
        } else {
            SaveDocument.save(doc, System.out, new SaveOptions());
        }

        // Exiting only after the save means the output is written even for an invalid document.
        if (!errors.isEmpty() || DiagnosticUtil.hasSevereValidityErrors(diagnostics)) {
            System.exit(1);
        }
    }

    /**
     * Gives "<i>file</i>:<i>line</i>:<i>column</i>: <i>severity</i>: <i>message</i>".
     */
    private static String format(String fileName, Diagnostic diagnostic)
    {
        StringBuilder buf = new StringBuilder(fileName);
        buf.append(':');

        Element element = diagnostic.getDiagnosedElement();
        // With no element or no recorded position, the output is "in.xml: " followed by the
        // severity and message. With a position it is "in.xml:12:5: " and so on.
        int[] lineColumn = (element == null) ? null :
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        if (lineColumn != null) {
            buf.append(lineColumn[0]).append(':').append(lineColumn[1]).append(':');
        }

        buf.append(' ').append(diagnostic.getDiagnosticSeverity());
        buf.append(": ").append(diagnostic.getDiagnosticMessage());
        return buf.toString();
    }
}
