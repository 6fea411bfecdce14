/*
 * Writes a Document as XML text. The stream is wrapped in a buffered writer for the chosen
 * encoding, and a DocumentWriter, or a DocumentIndenter when indenting, is set up from SaveOptions
 * and the document's properties. An optional XML declaration is then written to the same writer
 * before the document itself. Prefix preferences merge the document's own prefixes with the
 * preferred ones, and character entities are set only when the document has both entities and a
 * DOCTYPE. The file variant opens the stream and closes it in a finally block around the stream
 * variant.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.Entities;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.DocumentType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Saves a document to a file or to a stream.
 *
 * @see SaveOptions
 */
public final class SaveDocument
{
    private SaveDocument()
    {
    }

    /**
     * Saves <code>doc</code> to <code>file</code>.
     */
    public static void save(Document doc, File file, SaveOptions options)
        throws IOException
    {
        // The stream is opened before the try, so if opening fails there is nothing to close; once
        // it is open, it is closed even when writing throws.
        OutputStream out = new FileOutputStream(file);
        try {
            save(doc, out, options);
        } finally {
            out.close();
        }
    }

    /**
     * Saves <code>doc</code> to <code>out</code>, which is flushed but not
     * closed.
     */
    public static void save(Document doc, OutputStream out,
                            SaveOptions options)
        throws IOException
    {
        // The same encoding name goes to OutputStreamWriter, to the document writer and to the
        // declaration. A name the platform does not support makes the OutputStreamWriter
        // constructor throw UnsupportedEncodingException, which is an IOException.
        String encoding = 
            (options.encoding == null) ? "UTF-8" : options.encoding;
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, encoding));

        DocumentWriter docWriter;
        // An indent of zero or more selects the indenter, while a negative value such as -1
        // selects the plain DocumentWriter.
        if (options.indent >= 0) {
            DocumentIndenter indenter = new DocumentIndenter(writer);
            indenter.setIndent(options.indent);
            indenter.setMaxLineLength(options.maxLineLength);
            indenter.setAddOpenLines(options.addOpenLines);
            docWriter = indenter;
        } else {
            docWriter = new DocumentWriter(writer);
        }

        docWriter.setEncoding(encoding);
        docWriter.setDocumentType((DocumentType) 
                          doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY));
        docWriter.setFavorInteroperability(options.favorInteroperability);
        docWriter.setPrefixPreferences(getPrefixes(doc, options));

        // Named entity references are only usable if the document keeps the
        // DOCTYPE which declares them.
        Entities entities = (Entities) 
            doc.getProperty(Constants.ENTITIES_PROPERTY);
        if (entities != null && doc.getDocumentTypeDeclaration() != null) {
            CharEntities charEntities = entities.getCharEntities();
            if (charEntities.size() > 0) {
                docWriter.setCharEntities(charEntities);

                if (options.saveCharsAsEntityRefs) {
                    // Not the ASCII characters: an entity such as
                    // <!ENTITY a "x"> would replace all the x's.
                    ArrayList<CharRange> ranges = new ArrayList<CharRange>();
                    for (CharEntities.Entry entry : charEntities.getAll()) {
                        // Example: entities for U+00E9 and for 'x' yield a single range for
                        // U+00E9, while both entries still reach setCharEntities above.
                        if (entry.getChar() > 0x7F) {
                            ranges.add(new CharRange(entry.getChar()));
                        }
                    }
                    docWriter.setCharsSavedAsEntityRefs(
                        ranges.toArray(new CharRange[ranges.size()]));
                }
            }
        }

        boolean omitXMLDeclaration;
        // An explicit option always wins. Otherwise the equalsIgnoreCase test means "utf-8" also
        // counts as UTF-8, but "UTF8" does not.
        if (options.omitXMLDeclaration != null) {
            omitXMLDeclaration = options.omitXMLDeclaration.booleanValue();
        } else {
            omitXMLDeclaration = options.favorInteroperability &&
                "UTF-8".equalsIgnoreCase(encoding);
        }

        if (!omitXMLDeclaration) {
            // The declaration goes straight to the buffered writer before docWriter.write runs, so
            // it comes first in the output.
            writer.write("<?xml version=\"1.0\" encoding=\"");
            writer.write(encoding);
            writer.write("\"?>\n");
        }

        docWriter.write(doc);
        // Flushing pushes the buffered characters to out. The BufferedWriter is not closed,
        // because closing it would also close out.
        writer.flush();
    }

    // The original prefixes, if used, then the preferred ones, which win
    // (for the same prefix, the later entry is used).
    private static PrefixEntry[] getPrefixes(Document doc, SaveOptions options)
    {
        PrefixEntry[] prefixes = null;
        // The result is null when the original prefixes are not used and no preferred prefixes are
        // set.
        if (options.useOriginalPrefixes) {
            prefixes = doc.getPrefixPreferences(true);
        }

        PrefixEntry[] preferred = options.preferredPrefixes;
        if (preferred != null && preferred.length > 0) {
            if (prefixes == null || prefixes.length == 0) {
                // When the original array is empty, the options' own array is returned rather than
                // a copy.
                prefixes = preferred;
            } else {
                // Example: two original entries and one preferred entry give an array of length 3,
                // with the preferred entry last, so it overrides an earlier entry for the same
                // prefix.
                PrefixEntry[] all = 
                    new PrefixEntry[prefixes.length + preferred.length];
                System.arraycopy(prefixes, 0, all, 0, prefixes.length);
                System.arraycopy(preferred, 0, all, prefixes.length, 
                                 preferred.length);
                prefixes = all;
            }
        }

        return prefixes;
    }
}
