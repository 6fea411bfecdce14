/*
 * Serializes an in-memory document tree, or a single element subtree, as XML text to a Writer. The
 * two write methods each call beginWrite, emit nodes by recursing through writeElement, then call
 * endWrite, which flushes. Escaping and encoding are delegated to a TextHelper, while qualified
 * names and namespace declarations go through a QNameHelper whose frames are pushed and popped
 * around each element. When inclusions are preserved, adjacent siblings that share one Inclusion
 * object are written once, either as an entity reference or as un-included XInclude content. Each
 * attribute, and each tag's closing '>', starts a new line, so the added line breaks fall inside
 * markup instead of adding text content.
 */
package com.obdelio.xml.save;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Saves a document object tree held in memory to an arbitrary
 * <code>java.io.Writer</code>.
 */
public class DocumentWriter {
    /**
     * The <code>java.io.Writer</code> to use when writing.
     */
    protected Writer out;

    /**
     * Turns Names into qualified names and keeps a frame of namespace declarations per open
     * element; pushElement, popElement and writeFrame all act on its current frame.
     */
    protected QNameHelper qNameHelper;

    /**
     * Holds the output encoding, the character entities and the ranges of characters saved as
     * entity references, and escapes both text and attribute values.
     */
    protected TextHelper textHelper;

    /**
     * When true, nodes carrying an Inclusion are written back as that inclusion. When false,
     * included content is written inline, an xml:base property can override attributes, and
     * duplicate-ID filtering becomes possible.
     */
    protected boolean preserveInclusions;

    /**
     * Consulted only by beginWrite(Document), and only when preserveInclusions is false.
     */
    protected boolean filterDuplicateIDs;

    /**
     * Built by beginWrite(Document) from a first scan of the document and cleared by
     * beginWrite(Element); while non-null, every attribute value is passed through it.
     */
    protected DiagnosticUtil.DuplicateIDFilter duplicateIDFilter;

    /**
     * Null when no XPaths are configured; otherwise text children of matching elements are
     * candidates for CDATA output.
     */
    protected ElementMatcher cdataSections;

    /**
     * Used only in choosing the default for prefix predeclaration; a DTD-based type turns it off.
     */
    protected DocumentType documentType;

    /**
     * Mirrored into qNameHelper; it also enables self-closing XHTML elements, comment-wrapped
     * CDATA in script and style, and turns off the default prefix predeclaration.
     */
    protected boolean favorInteroperability;

    /**
     * Three states: TRUE or FALSE force the choice, and null lets predeclarePrefixPrefs() derive
     * it.
     */
    protected Boolean predeclarePrefixPrefs;

    /**
     * Defaults: inclusions preserved, duplicate-ID filtering requested, no CDATA elements, no
     * document type, interoperability off, and predeclaration derived.
     */
    public DocumentWriter(Writer out) {
        this.out = out;
        this.qNameHelper = new QNameHelper();
        this.textHelper = new TextHelper();
        this.preserveInclusions = true;
        this.filterDuplicateIDs = true;
        this.duplicateIDFilter = null;
        this.cdataSections = null;
        this.documentType = null;
        this.favorInteroperability = false;
        this.predeclarePrefixPrefs = null;
    }

    public Writer getWriter() {
        return out;
    }

    public void setEncoding(String encoding) throws UnsupportedEncodingException {
        textHelper.setEncoding(encoding);
    }

    public String getEncoding()
    {
        return textHelper.getEncoding();
    }

    public void setCharEntities(CharEntities entities)
    {
        textHelper.setCharEntities(entities);
    }

    public CharEntities getCharEntities()
    {
        return textHelper.getCharEntities();
    }

    public void setCharsSavedAsEntityRefs(CharRange[] ranges)
    {
        textHelper.setCharsSavedAsEntityRefs(ranges);
    }

    public CharRange[] getCharsSavedAsEntityRefs()
    {
        return textHelper.getCharsSavedAsEntityRefs();
    }

    public void setPrefixPreferences(PrefixEntry[] entrys)
    {
        qNameHelper.setPrefixPreferences(entrys);
    }

    public PrefixEntry[] getPrefixPreferences()
    {
        return qNameHelper.getPrefixPreferences();
    }

    public void setPreserveInclusions(boolean preserveInclusions)
    {
        this.preserveInclusions = preserveInclusions;
    }

    public boolean getPreserveInclusions()
    {
        return preserveInclusions;
    }

    public void setFilterDuplicateIDs(boolean filterDuplicateIDs)
    {
        this.filterDuplicateIDs = filterDuplicateIDs;
    }

    public boolean getFilterDuplicateIDs()
    {
        return filterDuplicateIDs;
    }

    public void setCdataSectionElements(XPath[] paths)
    {
        // Null and empty arrays are both stored as null, so writeElement skips matching entirely.
        if (paths != null && paths.length > 0) {
            cdataSections = new ElementMatcher(paths);
        } else {
            cdataSections = null;
        }
    }

    public XPath[] getCdataSectionElements()
    {
        return cdataSections == null ? null : cdataSections.xpaths;
    }

    public void setDocumentType(DocumentType documentType)
    {
        this.documentType = documentType;
    }

    public DocumentType getDocumentType()
    {
        return documentType;
    }

    public void setFavorInteroperability(boolean favorInteroperability)
    {
        // The helper is only told when the value actually changes.
        if (favorInteroperability != this.favorInteroperability) {
            this.favorInteroperability = favorInteroperability;
            qNameHelper.setFavorInteroperability(favorInteroperability);
        }
    }

    public boolean getFavorInteroperability()
    {
        return favorInteroperability;
    }

    public void setPredeclarePrefixPreferences(Boolean predeclarePrefixPrefs)
    {
        this.predeclarePrefixPrefs = predeclarePrefixPrefs;
    }

    public Boolean getPredeclarePrefixPreferences()
    {
        return predeclarePrefixPrefs;
    }

    /**
     * An explicit setting always wins. Otherwise the result is true unless interoperability is
     * favored or the document type is DTD-based. For example, with null set, interoperability off
     * and a DTD type, the result is false.
     */
    protected boolean predeclarePrefixPrefs()
    {
        boolean b;

        if (predeclarePrefixPrefs != null) {
            b = predeclarePrefixPrefs.booleanValue();
        } else {
            // Doesn't make sense to predeclare prefix preferences in
            // DTD-based XML files.
            // Doesn't make sense to predeclare prefix preferences in
            // "produce portable XHTML markup" mode.

            b = true;
            if (favorInteroperability) {
                b = false;
            } else {
                if (documentType != null) {
                    if (documentType.getSchemaKind() == SchemaKind.DTD) {
                        b = false;
                    }
                }
            }
        }

        return b;
    }

    /**
     * Saves a document object tree held in memory to a
     * <code>java.io.Writer</code>.
     *
     * @param doc the document object tree to save.
     */
    public void write(Document doc)
        throws IOException
    {
        beginWrite(doc);

        // The next sibling is captured before writing, because the inclusion branch may advance it
        // past the nodes it has grouped.
        Node cur = doc.getFirstChild();
        while (cur != null) {
            Node next = cur.getNextSibling();
            Inclusion inclusion;

            if (preserveInclusions &&
                (inclusion = cur.getInclusion()) != null) {
                //recombine possibly adjacent nodes from same inclusion
                Node last;
                Node tmp = next;

                last = cur;
                // Groups by identity of the Inclusion object. For example, if siblings A and B
                // share an inclusion and C does not, then last is B and next is C, and the
                // inclusion is written once.
                while (tmp != null &&
                       tmp.getInclusion() == inclusion) {
                    last = tmp;
                    tmp = tmp.getNextSibling();
                }

                writeInclusion(inclusion, cur, last);
                next = tmp;
            } else {
                // Node types without a case here, TEXT among them, produce no output, though the
                // newline below is still written.
                switch (cur.getType()) {
                case COMMENT:
                    writeComment((Comment) cur);
                    break;

                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) cur);
                    break;

                case DOCUMENT_TYPE_DECLARATION:
                    writeDocumentTypeDeclaration((DocumentTypeDeclaration) cur);
                    break;

                case ELEMENT:
                    writeElement((Element) cur);
                    break;
                }
            }

            // A newline follows every top-level node or inclusion group.
            out.write('\n');
            cur = next;
        }

        endWrite(doc);
    }

    protected void beginWrite(Document doc)
        throws IOException
    {
        // Recomputed on every write, so settings changed between writes take effect.
        qNameHelper.setPredeclarePrefixPreferences(predeclarePrefixPrefs());

        // Duplicate IDs can only arise when included content is expanded inline, so the filter is
        // built only in that mode.
        if (!preserveInclusions && filterDuplicateIDs) {
            // When filtering duplicate IDs, the  document must be scanned twice:
            //
            // 1. Make a first pass to find duplicate IDs
            // 2. Make a second pass to replace the duplicate IDs thus found

            duplicateIDFilter = DiagnosticUtil.createDuplicateIDFilter(doc);
        }
    }

    protected void endWrite(Document doc)
        throws IOException
    {
        flush();
    }

    /**
     * Saves a node of a document object tree held in memory to a
     * <code>java.io.Writer</code>.
     *
     * @param elem the document object tree to save.
     */
    public void write(Element elem)
        throws IOException
    {
        // Writes just the subtree, with no newlines between top-level nodes, and then flushes.
        beginWrite(elem);
        writeElement(elem);
        endWrite(elem);
    }

    protected void beginWrite(Element elem)
        throws IOException
    {
        qNameHelper.setPredeclarePrefixPreferences(predeclarePrefixPrefs());

        // Drops any filter left over from an earlier document write, so attribute values here are
        // never rewritten.
        duplicateIDFilter = null;
    }

    protected void endWrite(Element elem)
        throws IOException
    {
        flush();
    }

    public void flush()
        throws IOException
    {
        out.flush();
    }

    protected void writeDocumentTypeDeclaration(DocumentTypeDeclaration dtd)
        throws IOException
    {
        out.write("<!DOCTYPE ");
        out.write(dtd.rootElementName);

        String systemId = dtd.systemId;
        // An external ID is written only when a system ID exists; a public ID on its own is
        // ignored.
        if (systemId != null) {
            String publicId = dtd.publicId;

            if (publicId == null) {
                out.write(" SYSTEM ");
            } else {
                out.write(" PUBLIC \"");
                out.write(publicId);
                out.write("\"\n");
            }

            // The system literal is quoted with '"' unless it contains one, in which case an
            // apostrophe is used; out.write(int) emits the char.
            int quote = (systemId.indexOf('"') < 0 ? '"' : '\'');
            out.write(quote);
            out.write(systemId);
            out.write(quote);
        }

        String subset = dtd.internalSubset;
        if (subset != null) {
            // A whitespace-only internal subset is treated as absent, so no empty brackets are
            // written.
            subset = subset.trim();

            if (subset.length() == 0) {
                subset = null;
            }
        }

        if (subset != null) {
            out.write(" [\n");
            out.write(subset);
            out.write("\n]");
        }

        out.write(">");
    }

    protected void writeComment(Comment comment)
        throws IOException
    {
        // The check runs first, so an invalid comment throws before any of its characters are
        // written.
        checkComment(comment);

        out.write("<!--");
        out.write(comment.getText());
        out.write("-->");
    }

    protected static void checkComment(Comment comment)
        throws IOException
    {
        String text = comment.getText();

        // XML forbids "--" inside a comment, and a trailing '-' would produce "--->" once the
        // closing delimiter is added; for example, the text "a-" is rejected.
        if (text.indexOf("--") >= 0 || text.endsWith("-")) {
            throw new IOException(Msg.msg("badCommentChars", shorten(text)));
        }
    } // checkComment(...)

    protected static String shorten(String s)
    {
        // Keeps error messages short: a 100-character text becomes its first 33 chars, " ... ",
        // and its last 32 chars, 70 in total.
        final int MAX_LENGTH = 70;
        int len = s.length();

        String shortened;
        if (len <= MAX_LENGTH) {
            shortened = s;
        } else {
            shortened = s.substring(0, MAX_LENGTH/2 - 2) + " ... " +
                        s.substring(len - (MAX_LENGTH/2 - 3));
        }

        // CR and LF become spaces, so the shortened text stays on one line.
        if (shortened.indexOf('\r') >= 0) {
            shortened = shortened.replace('\r', ' ');
        }
        if (shortened.indexOf('\n') >= 0) {
            shortened = shortened.replace('\n', ' ');
        }

        return shortened;
    } // shorten(String s)

    protected void writeProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        // Validated before any output, as with comments.
        checkProcessingInstruction(pi);

        out.write("<?");
        out.write(pi.getTarget());
        // The separating space is written even when the text is empty.
        out.write(' ');
        out.write(pi.getText());
        out.write("?>");
    } // writeProcessingInstruction(...)

    protected static void checkProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        String target = pi.getTarget();
        // The target must be an XML Name, and the text may not contain "?>", which would end the
        // instruction early.
        if (!XMLText.isName(target)) {
            throw new IOException(Msg.msg("badPITarget", target));
        }

        String text = pi.getText();
        if (text.indexOf("?>") >= 0) {
            throw new IOException(Msg.msg("badPIChars", shorten(text)));
        }
    }

    protected void writeInclusion(Inclusion inclusion, Node first, Node last)
        throws IOException
    {
        // A LineWriter is notified before any characters of the inclusion are written, so its line
        // and column counters then point at the inclusion's start.
        if (out instanceof LineWriter) {
            ((LineWriter) out).writingInclusion(inclusion);
        }

        // An entity reference is written as a single &name; however many sibling nodes it spans.
        if (inclusion instanceof EntityRef) {
            writeEntityRef((EntityRef) inclusion);
        } else if (inclusion instanceof XInclusion) {
            XInclusion xinc = (XInclusion) inclusion;
            // The range first..last is replaced by the nodes uninclude returns. Here, text is
            // always escaped and never written as CDATA, and nodes of other types are skipped.
            Node[] nodesInInclusion = xinc.uninclude(first, last);

            for (Node cur : nodesInInclusion) {
                switch (cur.getType()) {
                case COMMENT:
                    writeComment((Comment) cur);
                    break;

                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) cur);
                    break;

                case ELEMENT:
                    writeElement((Element) cur);
                    break;

                case TEXT:
                    writeText((Text) cur);
                    break;
                }
            }
        } else {
            // Any other kind of inclusion cannot be written back, so the save fails.
            throw new IOException(Msg.msg("unsupportedInclusion",
                                          inclusion.getClass().getName()));
        }
    } // writeInclusion(...)

    protected void writeEntityRef(EntityRef inclusion)
        throws IOException
    {
        out.write('&');
        out.write(inclusion.name);
        out.write(';');
    } // writeEntityRef(...)

    protected void writeElement(Element elem)
        throws IOException
    {
        // The frame is pushed before any names are converted. writeFrame runs only after the
        // element and attribute names are converted, so declarations those conversions add are
        // emitted on this element.
        pushElement(elem);

        Name name = elem.getName();
        String qName = qNameHelper.toQName(name, false);

        writeStartTag(qName, elem);
        writeAttributes(elem);
        writeFrame();

        // Empty means no children, or a single text child of length zero.
        if (isEmptyElement(elem)) {
            writeEmptyEndTag(qName, elem);
        } else {
            out.write("\n>");
            writeElementProperties(elem);

            Node cur = elem.getFirstChild();
            while (cur != null) {
                Node next = cur.getNextSibling();
                Inclusion inclusion;

                if (preserveInclusions &&
                    (inclusion = cur.getInclusion()) != null) {
                    // Recombine possibly adjacent nodes from same inclusion.
                    // Lookahead.
                    Node last;
                    Node tmp = next;

                    last = cur;
                    while (tmp != null &&
                           tmp.getInclusion() == inclusion) {
                        last = tmp;
                        tmp = tmp.getNextSibling();
                    }

                    writeInclusion(inclusion, cur, last);
                    next = tmp;
                } else {
                    switch (cur.getType()) {
                    case TEXT:
                        // The match is checked for each text child; CDATA applies only when the
                        // element matches one of the configured XPaths.
                        if (cdataSections != null &&
                            cdataSections.match(elem)) {
                            writeCDATA((Text) cur, elem);
                        } else {
                            writeText((Text) cur);
                        }
                        break;

                    case ELEMENT:
                        writeElement((Element) cur);
                        break;

                    case COMMENT:
                        writeComment((Comment) cur);
                        break;

                    case PROCESSING_INSTRUCTION:
                        writeProcessingInstruction((ProcessingInstruction) cur);
                        break;
                    }
                }

                cur = next;
            }

            writeEndTag(qName, elem);
        }

        // Paired with pushElement above, so the helper's frame stack returns to its depth before
        // this element.
        popElement();
    } // writeElement(...)

    protected void writeStartTag(String gi, Element elem)
        throws IOException
    {
        if (out instanceof LineWriter) {
            ((LineWriter) out).writingElement(elem);
        }

        out.write('<');
        out.write(gi);
    }

    protected void writeAttributes(Element elem)
        throws IOException
    {
        // Fix xml:base.
        String xmlBase = null;
        // With inclusions expanded, an xml:base property set by addXMLBase(..., false) overrides
        // or supplements the attribute.
        if (!preserveInclusions) {
            // Note: elem.getAttribute("xml:base") would return attribute
            // xml:base only if there is such an attribute.
            xmlBase = (String) elem.getProperty(Name.XML_BASE);
        }

        int count = elem.getAttributeCount();
        switch (count) {
        case 0:
            break;

        case 1:
        {
            // A single attribute needs no ordering, so the array copy and sort are skipped.
            Attribute attr = elem.getAttributes().next();
            Name attrName = attr.name;
            String attrValue = attr.value;

            if (xmlBase != null && attrName == Name.XML_BASE) {
                attrValue = xmlBase;
                xmlBase = null;
            }

            if (duplicateIDFilter != null) {
                attrValue = duplicateIDFilter.filter(elem, attrName, attrValue);
            }

            writeAttribute(qNameHelper.toQName(attrName, true), attrValue);
            break;
        }

        default:
        {
            Attribute[] attrs = elem.getAllAttributes();
            // Sorting makes the attribute order independent of the order in which attributes were
            // stored.
            Arrays.sort(attrs, Attribute.COMPARE_BY_NAME);

            for (Attribute attr : attrs) {
                Name attrName = attr.name;
                String attrValue = attr.value;

                // The property value replaces the attribute's value, and xmlBase is cleared so it
                // is not appended again below.
                if (xmlBase != null && attrName == Name.XML_BASE) {
                    attrValue = xmlBase;
                    xmlBase = null;
                }

                // The duplicate-ID filter sees the value after any xml:base substitution.
                if (duplicateIDFilter != null) {
                    attrValue = duplicateIDFilter.filter(elem, attrName, attrValue);
                }

                writeAttribute(qNameHelper.toQName(attrName, true), attrValue);
            }
            break;
        }
        }

        // Reached only when the property exists but the element has no xml:base attribute. It is
        // appended after the sorted attributes and is not passed through the ID filter.
        if (xmlBase != null) {
            // No xmlns="http://www.w3.org/XML/1998/namespace" needed.
            writeAttribute("xml:base", xmlBase);
        }
    } // writeAttributes(...)

    protected void writeFrame()
        throws IOException
    {
        List frame = qNameHelper.listFrame();
        int len = frame.size();

        // The list alternates name and value; for example, a list of four entries yields two
        // declaration attributes.
        for (int i = 0; i < len; i += 2) {
            writeAttribute((String) frame.get(i), (String) frame.get(i + 1));
        }
    }

    protected void writeAttribute(String attr, String val)
        throws IOException
    {
        // Each attribute starts on its own line.
        out.write('\n');

        out.write(attr);
        out.write("=\"");

        StringBuilder builder = new StringBuilder();
        char[] chars = val.toCharArray();
        // The value is escaped through textHelper, with the first argument set to true; writeText
        // passes false.
        textHelper.escapeXML(true, chars, 0, chars.length, builder);

        out.write(builder.toString());
        out.write('"');
    }

    /**
     * A hook called right after the start tag's '>' and before the children; it writes nothing
     * here.
     */
    protected void writeElementProperties(Element el)
        throws IOException
    {
        return;
    }

    protected void writeEmptyEndTag(String gi, Element elem)
        throws IOException
    {
        // Self-closing is used only in interoperability mode, for empty XHTML elements whose local
        // name is in HTML_NO_END_TAG. Every other empty element, such as any non-XHTML one, gets
        // '>' followed by a full end tag.
        if (favorInteroperability &&
            hasEmptyContentType(elem) && isEmptyElement(elem)) {
            out.write("\n/>");
        } else {
            out.write("\n>");
            writeEndTag(gi, elem);
        }
    }

    protected boolean isEmptyElement(Element elem)
    {
        Node firstChild = elem.getFirstChild();
        if (firstChild == null) {
            return true;
        } else if (firstChild.getNextSibling() != null) {
            return false;
        } else {
            // elem has only one child

            if (firstChild.getType() == Node.Type.TEXT) {
                Text text = (Text) firstChild;
                // A lone zero-length text child still counts as empty, so the element is written
                // with no content.
                boolean emptyText = (text.getTextLength() == 0);
                return emptyText;
            }

            return false;
        }
    }

    protected boolean hasEmptyContentType(Element elem)
    {
        Name name = elem.getName();

        //html element
        if (name.namespace == Namespace.XHTML) {
            // Only XHTML-namespace elements are considered, and the namespace is compared by
            // identity.
            return XMLUtil.HTML_NO_END_TAG.contains(name.localPart);
        }

        return false;
    }

    protected void writeEndTag(String gi, Element elem)
        throws IOException
    {
        out.write("</");
        out.write(gi);
        // The line break is placed inside the end tag, before '>', so it adds no text content.
        out.write('\n');
        out.write('>');
    }

    protected void writeCDATA(Text text, Element elem)
        throws IOException
    {
        String open, close;
        Name name = elem.getName();

        if (favorInteroperability && (name == Name.SCRIPT || name == Name.STYLE)) {
            open = "/*<![CDATA[*/";
            close = "/*]]>*/";
        } else {
            open = "<![CDATA[";
            close = "]]>";
        }

        String s = text.getText();

        // A CDATA section cannot contain "]]>", so such text falls back to escaped output.
        if (s.indexOf("]]>") < 0) {
            out.write(open);
            out.write(s);
            out.write(close);
        } else {
            writeText(text);
        }
    }

    protected void writeText(Text text)
        throws IOException
    {
        StringBuilder builder = new StringBuilder();
        textHelper.escapeXML(false, text.getTextChars(),
                             0, text.getTextLength(),
                             builder);

        out.write(builder.toString());
    }

    protected void pushElement(Element elem)
    {
        qNameHelper.pushFrame();
    }

    protected void popElement()
    {
        qNameHelper.popFrame();
    }

    // -----------------------------------------------------------------

    public static void addXMLBase(Document doc, boolean asAttribute)
    {
        // Marks elements whose content came from an inclusion with an xml:base, so their base URI
        // survives when they are written inline; the root counts as included if it carries an
        // inclusion.
        Element root = doc.getRootElement();
        if (root != null) {
            addXMLBase(root, asAttribute, (root.getInclusion() != null));
        }
    }

    private static final void addXMLBase(Element elem, boolean asAttribute,
            boolean withinInclusion)
    {
        // The flag only turns on, so every descendant of an included element is treated as
        // included too.
        if (!withinInclusion) {
            withinInclusion = (elem.getInclusion() != null);
        }

        if (withinInclusion) {
            // Elements without a recorded source URL are left unchanged, but their children are
            // still visited.
            URL elemURL = (URL) elem.getProperty(Constants.SOURCE_URL_PROPERTY);

            if (elemURL != null) {
                URL elemBase = getBaseURL(elem, elemURL);
                URL parentBase = elem.getParent().getBaseURL();
                String addedBase = null;

                // A base is added only when it differs from the parent's base: relative to the
                // parent's base when one is known, absolute otherwise.
                if (!elemBase.equals(parentBase)) {
                    if (parentBase != null) {
                        addedBase = URLUtil.getRawRelativePath(elemBase, parentBase);
                    } else {
                        addedBase = elemBase.toExternalForm();
                    }
                }

                if (addedBase != null) {
                    // As an attribute it is written in every mode; as a property it is used only
                    // by writeAttributes when inclusions are not preserved.
                    if (asAttribute) {
                        elem.putAttribute(Name.XML_BASE, addedBase);
                    } else {
                        elem.putProperty(Name.XML_BASE, addedBase);
                    }
                }
            }
        }

        Node cur = elem.getFirstChild();
        while (cur != null) {
            if (cur.getType() == Node.Type.ELEMENT) {
                addXMLBase((Element) cur, asAttribute, withinInclusion);
            }

            cur = cur.getNextSibling();
        }
    }

    private static final URL getBaseURL(Element elem, URL elementURL)
    {
        URL result = null;

        // Note: elem.getAttribute("xml:base") will return attribute
        // xml:base only if there is such an attribute.
        String xmlBase = elem.getAttribute(Name.XML_BASE);

        if (xmlBase != null) {
            String resolvedValue = XMLCatalogs.resolveURI(xmlBase);

            if (resolvedValue != null) {
                try {
                    result = URLUtil.createURL(resolvedValue);
                } catch (MalformedURLException e) {
                    // Fall back to elementURL.
                }
            } else {
                try {
                    result = URLUtil.createURL(elementURL, xmlBase);
                } catch (MalformedURLException e) {
                    // Fall back to elementURL.
                }
            }
        }

        // With no xml:base, or one that fails to form a URL, the element's source URL is the base.
        if (result == null) {
            result = elementURL;
        }

        return result;
    }
}
