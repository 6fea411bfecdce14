/*
 * Reads the package's content-types XML into two lookup tables, one keyed by file extension and
 * one keyed by absolute part name, and answers which content type applies to a part. loadFrom
 * fills the tables, getContentType reads them with overrides taking priority, and toString writes
 * them back as Types markup. Both tables are TreeMaps, so toString lists entries sorted by key.
 */
package com.obdelio.w2x.docx.packaging;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.Map;
import java.util.TreeMap;

/**
 * Content types stream.
 *
 * @exclude
 */
final class ContentTypeMap
{
    // Maps extensions to content-type strings.
    private final TreeMap<String, String> defaultMap =
        new TreeMap<String, String>();

    // Maps absolute path names like "/word/document.xml" to content-type
    // strings.
    private final TreeMap<String, String> overrideMap =
        new TreeMap<String, String>();

    public ContentTypeMap()
    {}

    public void loadFrom(Document doc)
        throws ParseException
    {
        Element root = doc.getRootElement();

        // Only a root named Types in the content-types namespace is read; any other root raises a
        // ParseException carrying the root's location.
        if (root.getName() == TYPES_ELEM) {
            Name name;
            String ext, path, contentType;

            for (Node node = root.getFirstChild(); node != null;
                 node = node.getNextSibling()) {

                // Text and other non-element children are skipped. Elements other than Default and
                // Override are ignored.
                if (node.getType() != Node.Type.ELEMENT) {
                    continue;
                }

                Element el = (Element) node;
                name = el.getName();

                if (name == DEFAULT_ELEM) {
                    ext = Util.getRequiredAttribute(el, EXTENSION_ATTR);
                    contentType = Util.getRequiredAttribute(el, CONTENT_TYPE_ATTR);

                    // A later Default with the same extension replaces the earlier one, and the
                    // same holds for overrides keyed by part name.
                    defaultMap.put(ext, contentType);

                } else if (name == OVERRIDE_ELEM) {
                    path = Util.getRequiredAttribute(el, PART_NAME_ATTR);
                    contentType = Util.getRequiredAttribute(el, CONTENT_TYPE_ATTR);

                    overrideMap.put(path, contentType);
                }
            }

        } else {
            throw new ParseException(root, Msg.msg("unknownElement",
                                               root.getName().format(false, root)));
        }
    }

    /**
     * Tries an exact part-name match first, then the default for the name's extension. For
     * example, "/word/document.xml" with no override falls back to the entry for "xml". The result
     * is null when neither table matches.
     */
    public String getContentType(String partName)
    {
        String contentType = overrideMap.get(partName);

        if (contentType == null) {
            final String ext = PartNameUtil.extension(partName);

            // A name without an extension gets no default lookup, so the result stays null.
            if (ext != null) {
                contentType = defaultMap.get(ext);
            }
        }

        return contentType;
    }

    /**
     * All Default lines come before all Override lines, each group in key order.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("<Types>\n");

        for (Map.Entry<String,String> entry : defaultMap.entrySet()) {
            buf.append("  <Default Extension=");
            XMLText.quoteXML(entry.getKey(), buf);
            buf.append(" ContentType=");
            XMLText.quoteXML(entry.getValue(), buf);
            buf.append("/>\n");
        }

        for (Map.Entry<String,String> entry : overrideMap.entrySet()) {
            buf.append("  <Override PartName=");
            XMLText.quoteXML(entry.getKey(), buf);
            buf.append(" ContentType=");
            XMLText.quoteXML(entry.getValue(), buf);
            buf.append("/>\n");
        }

        buf.append("</Types>");
        return buf.toString();
    }

    /**
     * The element names live in this namespace, while the attributes below have no namespace.
     */
    private static final Namespace CONTENT_TYPES_NS =
        Namespace.get("http://schemas.openxmlformats.org/package/2006/content-types");

    private static final Name TYPES_ELEM =
        Name.get(CONTENT_TYPES_NS, "Types");

    private static final Name DEFAULT_ELEM =
        Name.get(CONTENT_TYPES_NS, "Default");

    private static final Name OVERRIDE_ELEM =
        Name.get(CONTENT_TYPES_NS, "Override");

    private static final Name EXTENSION_ATTR =
        Name.get(Namespace.NONE, "Extension");

    private static final Name CONTENT_TYPE_ATTR =
        Name.get(Namespace.NONE, "ContentType");

    private static final Name PART_NAME_ATTR =
        Name.get(Namespace.NONE, "PartName");
}
