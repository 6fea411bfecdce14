/*
 * Represents one XInclude inclusion, built either from an xi:include element (fromElement) or from
 * a pseudo-attribute string (the clipboard-form constructor); both paths end in parsePointers,
 * which turns xpointer or fragid into SimpleXPointer alternatives or a TextFragmentIdentifier.
 * include loads the target through the XInclusionContext, takes the nodes of the first pointer
 * that finds any, copies them while fixing xml:base and language attributes, applies the extra
 * attributes, and falls back to the xi:fallback children when an InclusionException occurs.
 * uninclude and toClipboardForm go the other way, rebuilding an xi:include element or the
 * pseudo-attribute string from the same fields. getSourceNodes and copySourceNodes relate included
 * nodes back to their source document.
 */
package com.obdelio.xml.xinclude;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.LoadText;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.DocumentManager;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SpaceTrimmer;
import com.obdelio.xml.load.XInclusionContext;
import com.obdelio.xml.load.XInclusionContextImpl;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.XPathUtil;
import com.obdelio.xml.xpointer.ElementXPointer;
import com.obdelio.xml.xpointer.SimpleXPointer;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xml.xpointer.XPointerException;
import com.obdelio.xml.xpointer.XPointerXPointer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * The public fields are set once by a constructor; the mutable state is pointers and
 * textFragmentIdentifier, recomputed by parsePointers, plus the markedForUpdate flag.
 */
public final class XInclude implements SimpleInclusion
{
    /**
     * The URL that is loaded. The field-wise constructor asserts it is not null, and the
     * clipboard-form constructor throws when no href pseudo-attribute is given.
     */
    public final URL href;
    /**
     * The href text as written, kept only when it resolved through the XML catalogs or parsed as
     * an absolute URL; null when it was resolved against the element's base URL. uninclude writes
     * it back verbatim instead of computing a relative path.
     */
    public final String absoluteHref;
    /**
     * For XML inclusions xpointer wins over fragid in parsePointers, toString and uninclude; for
     * text inclusions an xpointer is rejected and only fragid is used.
     */
    public final String xpointer;
    public final String fragid;
    public final boolean parseText; // true = text inclusion.
    public final String textEncoding; // may be null.
    /**
     * Holds only set-xml-id and attributes in a namespace other than the null and xml namespaces,
     * in document order.
     */
    public final Attribute[] attributes; // may be null.
    public final Element fallback; // may be null. 

    /**
     * Null for text inclusions, DOCUMENT_CONTENTS_POINTER when neither xpointer nor fragid is
     * given, otherwise the parsed alternatives that getIncludedNodes tries in order.
     */
    private SimpleXPointer[] pointers; 
    /**
     * Set only for a text inclusion that has a fragid.
     */
    private TextFragmentIdentifier textFragmentIdentifier; 
    /**
     * Only stored and returned by the two accessors below; nothing else in this class reads it.
     */
    private boolean markedForUpdate;

    private static final Name HREF_ATTR = 
        Name.get(Namespace.NONE, "href");

    private static final Name XPOINTER_ATTR = 
        Name.get(Namespace.NONE, "xpointer");

    private static final Name FRAGID_ATTR = 
        Name.get(Namespace.NONE, "fragid");

    private static final Name PARSE_ATTR = 
        Name.get(Namespace.NONE, "parse");

    private static final Name ENCODING_ATTR = 
        Name.get(Namespace.NONE, "encoding");

    private static final Name SET_XML_ID_ATTR = 
        Name.get(Namespace.NONE, "set-xml-id");

    /**
     * Used for formatting names in toString (through prefixPrefs), declared on the element built
     * by uninclude, and given to the writer that serializes the fallback in toClipboardForm.
     */
    private static final PrefixEntry[] XI_PREFIXES = {
        new PrefixEntry("xi", Namespace.XI),
        new PrefixEntry("xila", Namespace.XI_LOCAL_ATTRIBUTES),
        new PrefixEntry("trans", Namespace.DOCBOOK_TRANSCLUSION)
    };

    /**
     * Sentinel for "include the whole document": an element pointer with no ID and child sequence
     * {1}. getIncludedNodes recognizes it by reference identity, so it must be this exact array
     * element, not an equal pointer.
     */
    private static final SimpleXPointer[] DOCUMENT_CONTENTS_POINTER = 
    {
        new ElementXPointer(null, new int[] { 1 })
    };

    /**
     * Built once from XI_PREFIXES and used only by toString to format attribute names.
     */
    private static final PrefixPreferences prefixPrefs;

    static {
        prefixPrefs = new PrefixPreferences(XI_PREFIXES, false);
    }

    public String getSchemeName()
    {
        return "XInclude";
    }

    /**
     * Reads and trims the include attributes, resolves href, validates parse and encoding,
     * collects the extra attributes and copies the first xi:fallback child, then delegates to the
     * field-wise constructor, which also parses the pointers. Throws InclusionException for an
     * href with a fragment, an unresolvable href, an unsupported parse value, an unknown charset,
     * or a bad pointer.
     */
    public static XInclude fromElement(Element includeElem)
        throws InclusionException
    {
        URL href = null;
        String absoluteHref = null;
        String xpointer = null;
        String fragid = null;
        boolean parseText = false;
        String textEncoding = null;
        Attribute[] attributes = null;
        Element fallback = null;

        String temp = includeElem.getAttribute(HREF_ATTR);
        if (temp != null) {
            temp = temp.trim();

            // For example href="chap.xml#intro" is rejected here; the fragment must be given by
            // xpointer or fragid instead.
            String fragid2 = URIComponent.getFragment(temp);
            if (fragid2 != null) {
                // An href must not contain a fragment identifier.
                throw new InclusionException(Msg.msg("invalidAttr", 
                        temp, HREF_ATTR.localPart));
            }

            // An href that is empty after trimming skips resolution and leaves href null, so the
            // element's own base URL is used below, which targets the containing document.
            if (temp.length() > 0) {
                try {
                    // Catalog lookup comes first. When it maps the text, the URL is the mapped one
                    // but absoluteHref keeps the text as written, so uninclude restores what the
                    // author wrote.
                    String resolved = XMLCatalogs.resolveURI(temp);
                    if (resolved != null) {
                        href = URLUtil.createURL(resolved); 
                        absoluteHref = temp;
                    } else {
                        // Check whether temp happens to be an absolute URL.
                        try {
                            href = URLUtil.createURL(temp);
                            absoluteHref = temp;
                        } catch (MalformedURLException e) {
                            // Ignore.
                        }

                        // A relative href such as "chap1.xml" on an element whose base URL is
                        // file:/book/book.xml resolves against that base, and absoluteHref stays
                        // null.
                        if (href == null) {
                            href = URLUtil.createURL(
                                includeElem.getBaseURL(), temp);
                        }
                    }
                } catch (MalformedURLException e) {
                    throw new InclusionException(Msg.msg("invalidAttr", 
                            temp, HREF_ATTR.localPart));
                }
            }
        }

        // Reached when href is absent or empty; the inclusion then targets the document holding
        // the xi:include.
        if (href == null) {            
            href = includeElem.getBaseURL();
        }

        xpointer = includeElem.getAttribute(XPOINTER_ATTR);
        if (xpointer != null) {
            xpointer = xpointer.trim();
        }

        fragid = includeElem.getAttribute(FRAGID_ATTR);
        if (fragid != null) {
            fragid = fragid.trim();
        }

        temp = includeElem.getAttribute(PARSE_ATTR);
        if (temp != null) {
            // Lowercased and trimmed first, so "TEXT/Markdown" selects a text inclusion,
            // "application/xhtml+xml" an XML one, and "html" throws. When parse is absent the
            // inclusion stays XML.
            temp = temp.toLowerCase().trim();

            if (temp.equals("text") || 
                temp.equals("text/plain") || temp.startsWith("text/")) { 
                parseText = true;
            } else if (temp.equals("xml") || 
                       temp.equals("application/xml") || temp.endsWith("+xml")) { 
                parseText = false;
            } else {
                throw new InclusionException(Msg.msg("unsupportedAttr", 
                        temp, PARSE_ATTR.localPart));
            }
        }

        temp = includeElem.getAttribute(ENCODING_ATTR);
        if (temp != null) {
            temp = temp.trim();

            try {
                // Called only to validate the name; its result is discarded. An illegal or
                // unsupported name throws and becomes an InclusionException. The encoding is kept
                // even for XML inclusions but only used when loading text.
                Charset.forName(temp); 
                textEncoding = temp;
            } catch (Exception e) {
                throw new InclusionException(Msg.msg("invalidAttr", 
                        temp, ENCODING_ATTR.localPart));
            }
        }

        ArrayList attrList = null;
        Iterator attrIter = includeElem.getAttributes(false); 
        while (attrIter.hasNext()) {
            Attribute attr = (Attribute) attrIter.next();

            if (attr.name != SET_XML_ID_ATTR &&
                (attr.name.namespace == Namespace.NONE ||
                 attr.name.namespace == Namespace.XML)) {
                // Keep set-xml-id and the namespace-qualified attributes
                // other than xml:*.
                continue;
            }

            if (attrList == null) {
                attrList = new ArrayList();
            }
            // Each kept attribute is stored as a new Attribute with the same name and value rather
            // than the element's own attribute object.
            attrList.add(new Attribute(null, attr.name, attr.value));
        }
        if (attrList != null) {
            attributes = new Attribute[attrList.size()];
            attrList.toArray(attributes);
        }
        
        // Only the first xi:fallback child counts. It is copied so that this object does not share
        // nodes with the source element, then its whitespace is trimmed by SpaceTrimmer.
        fallback = getChildElementByName(includeElem, Name.XI_FALLBACK);
        if (fallback != null) {
            fallback = (Element) fallback.copy();
            SpaceTrimmer.trimSpace(fallback);
        }

        return new XInclude(href, absoluteHref, 
            xpointer, fragid, parseText, textEncoding, attributes, fallback);
    }

    /**
     * Scans only direct children, compares names by reference like the rest of this class, and
     * returns the first match or null.
     */
    private static Element getChildElementByName(Tree parent, Name name)
    {
        for (Node child = parent.getFirstChild(); 
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                if (((Element) child).getName() == name) {
                    return (Element) child;
                }
            }
        }
        return null;
    }

    /**
     * Stores the arguments without copying them. parsePointers runs last and can throw, so an
     * invalid xpointer/fragid/parse combination fails construction.
     */
    public XInclude(URL href, String absoluteHref, 
        String xpointer, String fragid, boolean parseText, String textEncoding,
        Attribute[] attributes, Element fallback)
        throws InclusionException
    {
        assert href != null;

        this.href = href;
        this.absoluteHref = absoluteHref;
        this.xpointer = xpointer;
        this.fragid = fragid;
        this.parseText = parseText;
        this.textEncoding = textEncoding;
        this.attributes = attributes;
        this.fallback = fallback;

        parsePointers();
    }

    /**
     * Both fields are reset first so that exactly the one matching the inclusion type is set.
     */
    private void parsePointers()
        throws InclusionException
    {
        pointers = null;
        textFragmentIdentifier = null;

        if (parseText) {
            // A text inclusion cannot use an XPointer, whether or not a fragid is also given.
            if (xpointer != null) { 
                throw new InclusionException(Msg.msg("xpointerToText"));
            }
            
            if (fragid != null) {
                textFragmentIdentifier = TextFragmentIdentifier.parse(fragid);
                // A fragid that TextFragmentIdentifier cannot parse makes construction fail here
                // rather than at include time.
                if (textFragmentIdentifier == null) { 
                    throw new InclusionException(Msg.msg("invalidAttr", 
                        fragid, FRAGID_ATTR.localPart));
                }
            }
        } else {
            if (xpointer == null && fragid == null) { 
                // With no pointer at all, the whole document is included through the sentinel.
                pointers = DOCUMENT_CONTENTS_POINTER;
            } else {
                try {
                    // A fragid alone on an XML inclusion is parsed with the same XPointer parser
                    // as an xpointer value.
                    pointers = XPointer.parse(xpointer != null ? xpointer 
                                                               : fragid);
                } catch (XPointerException e) {
                    throw new InclusionException(ThrowableUtil.reason(e));
                }
            }
        }
    }

    /**
     * Returns true for text inclusions (pointers is null) and for a single element pointer that is
     * an ID or the root element. Any other single pointer or several alternatives give false. The
     * default DOCUMENT_CONTENTS_POINTER goes through the same element-pointer test.
     */
    public boolean hasSimpleXPointer()
    {
        if (pointers == null) {
            return true;
        } else if (pointers.length == 1 &&
                   pointers[0] instanceof ElementXPointer) {
            ElementXPointer pointer = 
                (ElementXPointer) pointers[0];
            return pointer.isElementID() || pointer.isRootElement();
        } else {
            return false;
        }
    }

    /**
     * Builds a readable pseudo-element over several lines. Values are appended without XML
     * escaping, and for XML inclusions only xpointer or, failing that, fragid is shown.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("<xi:include href=\"");
        // Shows the href as the author wrote it when available, otherwise the resolved URL.
        buf.append(absoluteHref != null ? absoluteHref : href.toString());
        buf.append('\"');

        if (parseText) {
            buf.append("\n  parse=\"text\"");
            if (fragid != null) {
                buf.append(" fragid=\"");
                buf.append(fragid);
                buf.append('\"');
            }

            if (textEncoding != null) {
                buf.append(" encoding=\"");
                buf.append(textEncoding);
                buf.append('\"');
            }
        } else {
            if (xpointer != null) {
                buf.append("\n  xpointer=\"");
                buf.append(xpointer);
                buf.append('\"');
            } else if (fragid != null) {
                buf.append("\n  fragid=\"");
                buf.append(fragid);
                buf.append('\"');
            }
        }

        if (attributes != null) {
            buf.append("\n ");
            for (Attribute attr : attributes) {
                buf.append(' ');
                buf.append(attr.name.format(true, prefixPrefs));
                buf.append('=');
                // Uses double quotes unless the value contains one, then single quotes; for
                // example the value a"b is written as 'a"b'.
                int quote = attr.value.indexOf('\"') < 0 ? '\"' : '\'';
                buf.append((char) quote);
                buf.append(attr.value);
                buf.append((char) quote);
            }
        }

        buf.append('>');

        return buf.toString();
    }

    /**
     * Reverses toClipboardForm. parsePseudoAttributes yields alternating names and values. Unlike
     * fromElement, values are not trimmed, the encoding is not checked, href must be an absolute
     * URL, and only the exact parse value "text" selects a text inclusion; any other parse value
     * means XML.
     */
    public XInclude(String clipboardForm)
        throws InclusionException
    {
        String[] value = ProcessingInstruction.parsePseudoAttributes(clipboardForm);
        int len;
        if (value == null || (len = value.length) == 0) {
            throw new InclusionException(Msg.msg("invalidClipboardForm", 
                                                 clipboardForm));
        }

        URL href = null;
        String absoluteHref = null; 
        String xpointer = null;
        String fragid = null;
        boolean parseText = false;
        String textEncoding = null;
        Attribute[] attributes = null;
        Element fallback = null;

        // Steps by two: value[i] is a pseudo-attribute name and value[i + 1] its value.
        for (int i = 0; i < len; i += 2) {
            String name = value[i];
            String val = value[i + 1];

            if ("href".equals(name)) {
                try {
                    href = URLUtil.createURL(val);
                } catch (java.net.MalformedURLException e) {
                    throw new InclusionException(Msg.msg("invalidPseudoAttr", 
                        val, name));
                }
            } else if ("absoluteHref".equals(name)) {
                absoluteHref = val;
            } else if ("xpointer".equals(name)) {
                xpointer = val;
            } else if ("fragid".equals(name)) {
                fragid = val;
            } else if ("parse".equals(name)) {
                parseText = "text".equals(val);
            } else if ("encoding".equals(name)) {
                textEncoding = val;
            } else if ("fallback".equals(name)) {
                // The fallback was serialized as XML text, so it is reparsed with a placeholder
                // system ID and its root element is detached from the temporary document.
                InputSource source = new InputSource(new StringReader(val));
                source.setSystemId("(string)");

                DocumentLoader loader = new DocumentLoader();
                try {
                    Document doc = loader.load(source);

                    fallback = doc.getRootElement();
                    doc.removeChild(fallback);
                    
                    // A root element other than xi:fallback is discarded, and so is any load
                    // failure, both ending in the invalidPseudoAttr error below.
                    if (fallback.getName() != Name.XI_FALLBACK) { 
                        fallback = null;
                    }
                } catch (Exception e) {
                    // Ignore.
                }

                if (fallback == null) {
                    throw new InclusionException(Msg.msg("invalidPseudoAttr", 
                        val, name));
                }
            } else {
                // Any other name is read as a qualified name. Names that Name.fromString cannot
                // parse are skipped, and the same filter as in fromElement keeps only set-xml-id
                // and namespaced non-xml attributes.
                Name name2 = Name.fromString(name);
                if (name2 != null) {
                    if (name2 != SET_XML_ID_ATTR &&
                        (name2.namespace == Namespace.NONE ||
                         name2.namespace == Namespace.XML)) {
                        // Keep set-xml-id and the namespace-qualified
                        // attributes other than xml:*.
                        continue;
                    }

                    Attribute attr = new Attribute(null, name2, val);
                    if (attributes == null) {
                        attributes = new Attribute[] { attr };
                    } else {
                        // Grows the array by one for each attribute, keeping the order of the
                        // pseudo-attributes.
                        attributes = ArrayUtil.append(attributes, attr);
                    }
                }
            }
        } 

        // href is the only pseudo-attribute that must be present.
        if (href == null) {
            throw new InclusionException(Msg.msg("missingPseudoAttr", "href"));
        }
        
        this.href = href;
        this.absoluteHref = absoluteHref;
        this.xpointer = xpointer;
        this.fragid = fragid;
        this.parseText = parseText;
        this.textEncoding = textEncoding;
        this.attributes = attributes;
        this.fallback = fallback;

        parsePointers();
    }

    public void setMarkedForUpdate(boolean markedForUpdate)
    {
        this.markedForUpdate = markedForUpdate;
    }

    public boolean isMarkedForUpdate()
    {
        return markedForUpdate;
    }

    /**
     * When the resource cannot be loaded or the pointed nodes are not found, the inclusion
     * yields copies of the children of its xi:fallback, if any: nothing (an empty text) for an
     * empty xi:fallback.
     */
    public Node[] include(Node startNode, Node endNode, boolean recursively, 
                          XInclusionContext context)
        throws InclusionException
    {
        // Only an InclusionException, from loading, a missing text fragment or nodes not found,
        // triggers the fallback; without a fallback it is rethrown unchanged.
        try {
            return doInclude(startNode, endNode, recursively, context);
        } catch (InclusionException e) {
            if (fallback == null) {
                throw e;
            }

            ArrayList<Node> list = new ArrayList<Node>();
            for (Node child = fallback.getFirstChild(); 
                 child != null; child = child.getNextSibling()) {
                list.add(child.copy());
            }
            // Keeps the returned array non-empty even when xi:fallback has no children.
            if (list.isEmpty()) {
                list.add(new Text(""));
            }

            Node[] result = list.toArray(new Node[list.size()]);
            for (Node node : result) {
                // The fallback comes from the document containing the xi:include.
                node.putProperty(Constants.SOURCE_URL_PROPERTY, 
                                 startNode.getSourceURL());
            }
            return result;
        }
    }

    /**
     * For text, loads the whole resource as a string, with the explicit encoding when one was
     * given or else with LoadText and all its encoding detectors, then cuts out the fragment. For
     * XML, gets the document from the context, copies the selected nodes, then applies the include
     * element's attributes and prefix preferences.
     */
    private Node[] doInclude(Node startNode, Node endNode, boolean recursively, 
                             XInclusionContext context)
        throws InclusionException
	{
        Node[] result = null;

        if (parseText) {
            String text;

            try {
                if (textEncoding != null) {
                    text = URLUtil.loadString(href, textEncoding);
                } else {
                    text = LoadText.loadText(href, null, null,
                                             LoadText.ALL_ENCODING_DETECTORS);
                }
            } catch (IOException e) {
                throw new InclusionException(Msg.msg("cannotLoadText", href,
                                ThrowableUtil.reason(e)));
            }

            if (textFragmentIdentifier != null) {
                text = textFragmentIdentifier.getFragment(text);
                // A fragment identifier that does not match the loaded text is an
                // InclusionException, so include can still use the fallback.
                if (text == null) {
                    throw new InclusionException(
                        Msg.msg("noSuchTextFragment", fragid, href));
                }
            }

            Node node = new Text(text);
            // Record where the text comes from.
            node.putProperty(Constants.SOURCE_URL_PROPERTY, href);

            result = new Node[] { node };
        } else {
            Document doc = context.getDocument(href);
            // The parent element of startNode is passed as the destination parent, so language
            // attributes are compared against the place where the nodes will land.
            result = getIncludedNodes(doc, true, 
                                      startNode.getParentElement(), context);
            // Runs after the copy so that the include element's attributes override those copied
            // from the source.
            copyAttributes(result);
            declarePrefixes(result, doc);
        }

        return result;
    }

    /**
     * With copy set, returns fixed-up copies; without it, returns the source document's own nodes,
     * which is how getSourceNodes uses it. The pointers are tried in order and the first non-empty
     * result wins. For example, with two alternatives where the first finds nothing, the second is
     * evaluated.
     */
    private Node[] getIncludedNodes(Document doc, boolean copy, 
                                    Element destParent, XInclusionContext context)
        throws InclusionException
    {
        int len = pointers.length;

        // The whole-document sentinel bypasses pointer evaluation entirely.
        if (len == 1 && pointers[0] == DOCUMENT_CONTENTS_POINTER[0]) {
            return getDocumentNodes(doc, copy);
        }

        Node[] result = null;
        String errorMessage = null;

        for (int i = 0; i < len; ++i) {
            SimpleXPointer pointer = pointers[i];
            if (pointer instanceof ElementXPointer) {
                result = 
                    ((ElementXPointer) pointer).findNodes(doc, 
                                                new XIncludeContext(context));
            } else if (pointer instanceof XPointerXPointer) {
                XIncludeExprContext exprContext = 
                    new XIncludeExprContext(context);
                try {
                    result = 
                        ((XPointerXPointer) pointer).findNodes(doc, exprContext);
                } catch (XPointerException e) {
                    // Only the message of the most recent failing xpointer() alternative is kept,
                    // and it is discarded if a later alternative succeeds.
                    errorMessage = ThrowableUtil.reason(e);
                }
            }

            if (result != null && result.length > 0) { 
                // Only the winning result is copied and fixed up, then the loop stops.
                result = getNodes(result, whichLangAttributes(doc), 
                                  copy, destParent); 
                break;
            }
        }

        if (result != null && result.length != 0) {
            return result;
        }

        // The message names the fragid when no xpointer was given, and appends the last XPointer
        // error when there was one.
        String message = Msg.msg("includedNodesNotFound", 
            href, (xpointer != null ? xpointer : fragid));
        if (errorMessage != null) {
            message += ": " + errorMessage;
        }
        throw new InclusionException(message);
    }

    /**
     * Returns the subset of xml:lang and lang that the root element's document type declares, in
     * that order. When neither is declared, or there is no root, the array is empty and lookupLang
     * returns null, so getNode leaves language attributes alone.
     */
    private static Name[] whichLangAttributes(Document doc)
    {
        Name[] result = Name.EMPTY_LIST;
        Element root = (doc == null ? null : doc.getRootElement());

        if (root != null) {
            // Only the lang attributes declared by the document type.
            if (DocumentTypeUtil.getAttributeType(root, Name.XML_LANG) != null) { 
                result = ArrayUtil.append(result, Name.XML_LANG);
            }
            if (DocumentTypeUtil.getAttributeType(root, Name.LANG) != null) {
                result = ArrayUtil.append(result, Name.LANG);
            }
        }

        return result;
    } 

    /**
     * Two passes: the first counts the top-level comments, processing instructions and elements,
     * and the second fills an array of exactly that size. Other document-level nodes are not
     * included. Passing a null destination parent means any found language value, even "", differs
     * from the parent's and is written explicitly.
     */
    private static Node[] getDocumentNodes(Document doc, boolean copy)
    {
        int count = 0;
        for (Node child = doc.getFirstChild(); 
             child != null; child = child.getNextSibling()) {
            switch (child.getType()) {
                case COMMENT:
                case PROCESSING_INSTRUCTION:
                case ELEMENT:
                    ++count;
                    break;
            }
        }

        Name[] langAttrs = whichLangAttributes(doc);

        Node[] nodes = new Node[count];
        int i = 0;

        for (Node child = doc.getFirstChild(); 
             child != null; child = child.getNextSibling()) {
            switch (child.getType()) {
                case COMMENT:
                case PROCESSING_INSTRUCTION:
                case ELEMENT:
                    nodes[i++] = getNode(child, langAttrs, copy, null); 
                    break;
            }
        }

        return nodes;
    }

    /**
     * Replaces the entries of the given array in place with copies; without copy the array is
     * returned untouched.
     */
    private static Node[] getNodes(Node[] nodes, Name[] langAttrs, 
                                   boolean copy, Element destParent)
    {
        if (copy) {
            for (int i = 0, len = nodes.length; i < len; ++i) {
                nodes[i] = getNode(nodes[i], langAttrs, copy, destParent);
            }
        }

        return nodes;
    }

    /**
     * Without copy, returns the node itself. With copy, the copy carries the original's source
     * URL. For an element, xml:base is set when the element's base differs from its source URL and
     * removed when they match, and language attributes are set or removed depending on whether the
     * source value differs from the destination parent's.
     */
    private static Node getNode(Node node, Name[] langAttrs, 
                                boolean copy, Element destParent)
    {
        if (copy) {
            Node copied = node.copy();

            URL sourceURL = node.getSourceURL();
            if (sourceURL != null) {
                copied.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL); 
            }

            if (node.getType() == Node.Type.ELEMENT) {
                Element src = (Element) node;
                Element copy2 = (Element) copied;
                URL srcBase;
                
                srcBase = src.getBaseURL();
                if (srcBase != null) {
                    // An element whose base equals its document's URL needs no xml:base, so any
                    // copied one is removed below.
                    if (!srcBase.equals(sourceURL)) {
                        String base;
                        if (sourceURL == null) {
                            base = srcBase.toExternalForm();
                        } else {
                            // Relative to the source URL when possible; when no relative path is
                            // produced, or there is no source URL, the absolute external form is
                            // used instead.
                            base = URLUtil.getRawRelativePath(srcBase, sourceURL); 
                        }

                        if (base == null) {
                            base = srcBase.toExternalForm();
                        }
                        copy2.putAttribute(Name.XML_BASE, base);
                    } else {
                        copy2.removeAttribute(Name.XML_BASE);
                    }
                }

                // Values come normalized from lookupLang, so the comparison below is between
                // normalized forms; "" means no language found.
                String srcXmlLang = lookupLang(src, langAttrs);
                if (srcXmlLang != null) {
                    String parXmlLang = null;
                    if (destParent != null) {
                        parXmlLang = lookupLang(destParent, langAttrs); 
                    }

                    // For example, a source value fr under a destination parent with en makes
                    // every declared language attribute fr on the copy; when both are en they are
                    // removed, since the value is inherited anyway.
                    if (!srcXmlLang.equals(parXmlLang)) {
                        for (Name langAttr : langAttrs) {
                            copy2.putAttribute(langAttr, srcXmlLang);
                        }
                    } else {
                        for (Name langAttr : langAttrs) {
                            copy2.removeAttribute(langAttr);
                        }
                    }
                }
            }

            return copied;
        }

        return node;
    } 

    // Return: null = no lang attribute to look up, "" = no lang attribute
    // found, otherwise the trimmed (and, if not empty, normalized) value.
    private static String lookupLang(Element start, Name[] langAttrs) 
    {
        String value = null;

        // With no declared language attributes the result stays null, which tells getNode to skip
        // language handling.
        if (langAttrs.length > 0) {
            String temp = AttributeUtil.lookupAttribute(start, langAttrs, null);
            if (temp != null) {
                temp = temp.trim();
                value = (temp.length() > 0 ? LocaleUtil.normalizeLang(temp) 
                                           : "");
            } else {
                value = "";
            }
        }

        return value;
    }

    /**
     * Adapts the inclusion context's ID lookup to ElementXPointer; a new instance is made for each
     * pointer evaluation.
     */
    private static final class XIncludeContext implements ElementXPointer.Context
    {
        private final XInclusionContext context;

        public XIncludeContext(XInclusionContext context)
        {
            this.context = context;
        }

        public Element findElementById(Document doc, String id)
        {
            return context.findElementById(doc, id);
        }
    }

    /**
     * Expression context for xpointer() evaluation that routes ID lookups and document loading
     * through the inclusion context.
     */
    private static final class XIncludeExprContext extends ExprContextImpl
    {
        private final XInclusionContext context;

        public XIncludeExprContext(XInclusionContext context)
        {
            super(new XIncludeDocumentManager(context));
            this.context = context;
        }

        public XNode findElementWithId(XNode node, String id)
            throws EvalException
        {
            // Assumes the XPath node belongs to a Document of this document model.
            Document doc = (Document) node.document();
            return context.findElementById(doc, id);
        }

        public boolean isElementWithId(XNode node, String id)
            throws EvalException
        {
            Document doc = (Document) node.document();
            Element element = context.findElementById(doc, id);
            // True only when the element found for the ID is the very same node object.
            return (element == null ? false : element == node);
        }
    }

    /**
     * DocumentManager.getDocument may only throw IOException, so inclusion failures are rewrapped
     * with their reason as the message.
     */
    private static final class XIncludeDocumentManager
        implements DocumentManager
    {
        private final XInclusionContext context;

        public XIncludeDocumentManager(XInclusionContext context)
        {
            this.context = context;
        }

        public Document getDocument(URL url)
            throws IOException
        {
            try {
                return context.getDocument(url);
            } catch (InclusionException e) {
                throw new IOException(ThrowableUtil.reason(e));
            }
        }
    }

    /**
     * Attaches the source document's prefix preferences to the first element among the included
     * nodes only. Nothing is set when no element was included or the document has no preferences.
     */
    private static void declarePrefixes(Node[] nodes, Document sourceDoc)
    {
        Element firstChild = null;
        for (int i = 0; i < nodes.length; ++i) {
            if (nodes[i].getType() == Node.Type.ELEMENT) {
                firstChild = (Element) nodes[i];
                break;
            }
        }
        if (firstChild == null) {
            return;
        }

        PrefixEntry[] preferredPrefixes = 
            sourceDoc.getPrefixPreferences(false);
        if (preferredPrefixes != null) {
            firstChild.putProperty(Constants.DECLARED_PREFIXES_PROPERTY,
                                   preferredPrefixes);
        }
    }

    /**
     * Applies the stored attributes to each top-level included element, not to descendants.
     * set-xml-id sets xml:id, and an empty value removes it. xila attributes lose their namespace,
     * so xila:role="x" becomes role="x". Other attributes are copied with their own name.
     */
    private void copyAttributes(Node[] nodes)
    {
        if (attributes != null) {
            for (Node node : nodes) {
                if (node.getType() == Node.Type.ELEMENT) {
                    Element elem = (Element) node;
                    for (Attribute attr : attributes) {
                        // Names are compared by reference, as everywhere in this class.
                        if (attr.name == SET_XML_ID_ATTR) {
                            if (attr.value.length() == 0) { 
                                elem.removeAttribute(Name.XML_ID);
                            } else {
                                elem.putAttribute(Name.XML_ID, attr.value);
                            }
                        } else if (attr.name.namespace == Namespace.XI_LOCAL_ATTRIBUTES) {
                            // So that xila:id is transmitted as id.
                            Name name = Name.get(Namespace.NONE, attr.name.localPart);
                            elem.putAttribute(name, attr.value);
                        } else {
                            elem.putAttribute(attr.name, attr.value); 
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds an xi:include element from the fields. Unlike copyAttributes, the extra attributes
     * are written with their own names, so xila:* stays in its namespace. The default parse="xml"
     * is never written, and startNode must have a parent when absoluteHref is null.
     */
    public Node[] uninclude(Node startNode, Node endNode)
    {
        Element elem = new Element(Name.XI_INCLUDE);
        
        // Declare the xi, xila and trans prefixes.
        elem.putProperty(Constants.DECLARED_PREFIXES_PROPERTY, 
                         XI_PREFIXES);

        if (absoluteHref != null) {
            elem.putAttribute(HREF_ATTR, absoluteHref);
        } else {
            // Make href relative to the base URL of the parent of
            // startNode.

            URL from = startNode.getParent().getBaseURL();

            // When the target is the parent's own document, an empty href is written, matching how
            // fromElement reads an empty href.
            if (href.equals(from)) {
                // Same document.
                elem.putAttribute(HREF_ATTR, "");
            } else {
                String temp = null;
                if (from != null) {
                    temp = URLUtil.getRawRelativePath(href, from);
                }
                if (temp == null) {
                    // Falls back to the absolute form when the parent has no base URL or no
                    // relative path can be made.
                    temp = href.toExternalForm();
                }
                elem.putAttribute(HREF_ATTR, temp);
            }
        }

        if (parseText) {
            elem.putAttribute(PARSE_ATTR, "text");

            if (fragid != null) {
                elem.putAttribute(FRAGID_ATTR, fragid);
            }

            if (textEncoding != null) {
                elem.putAttribute(ENCODING_ATTR, textEncoding);
            }
        } else {
            if (xpointer != null) {
                elem.putAttribute(XPOINTER_ATTR, xpointer);
            } else if (fragid != null) {
                elem.putAttribute(FRAGID_ATTR, fragid);
            }
        }

        if (attributes != null) {
            for (Attribute attr : attributes) {
                elem.putAttribute(attr.name, attr.value);
            }
        }
        
        if (fallback != null) {
            // Put a copy of the fallback so that the include element
            // does not share it.
            elem.appendChild(fallback.copy());
        }

        return new Node[] { elem };
    }

    /**
     * Produces the string read back by the clipboard-form constructor. href is always written in
     * absolute external form. Both xpointer and fragid are written when present, encoding only for
     * text inclusions, and the fallback is serialized as XML with the XI prefixes and with
     * inclusions not preserved.
     */
    public String toClipboardForm()
    {
        ArrayList list = new ArrayList();

        list.add("href");
        list.add(href.toExternalForm());

        if (absoluteHref != null) {
            list.add("absoluteHref");
            list.add(absoluteHref);
        }

        if (xpointer != null) {
            list.add("xpointer");
            list.add(xpointer);
        }

        if (fragid != null) {
            list.add("fragid");
            list.add(fragid);
        }

        if (parseText) {
            list.add("parse");
            list.add("text");

            if (textEncoding != null) {
                list.add("encoding");
                list.add(textEncoding);
            }
        }

        if (attributes != null) {
            for (Attribute attr : attributes) {
                // Each name is written as its string form and read back with Name.fromString in
                // the clipboard-form constructor.
                list.add(attr.name.toString());
                list.add(attr.value);
            }
        }

        if (fallback != null) {
            StringWriter sw = new StringWriter();

            DocumentWriter writer = new DocumentWriter(sw);
            writer.setPrefixPreferences(XI_PREFIXES);
            writer.setPreserveInclusions(false);

            try {
                writer.write(fallback);
                writer.flush();
            } catch (IOException e) {
                // Ignore.
            }

            list.add("fallback");
            list.add(sw.toString());
        }

        String[] value = new String[list.size()];
        list.toArray(value);

        return ProcessingInstruction.formatPseudoAttributes(value);
    }

    /**
     * Every included node comes from the same resource, so includedFrom is not consulted.
     */
    public URL getSourceURL(Node includedFrom)
    {
        return href;
    }

    /**
     * Text inclusions have no source nodes. For XML, the pointers are evaluated against the given
     * source document without copying, so the returned nodes belong to sourceDoc.
     */
    public Node[] getSourceNodes(Document sourceDoc, Node included)
        throws InclusionException
    {
        if (parseText) { 
            throw new InclusionException(Msg.msg("noSourceNodes"));  
        } 
        return getIncludedNodes(sourceDoc, false, null,
                            new XInclusionContextImpl(true, sourceDoc));
    }

    /**
     * Copies a range of sibling nodes and applies the include element's attributes, like the XML
     * path of doInclude but with no destination parent and no prefix declaration.
     */
    public Node[] copySourceNodes(Node startNode, Node endNode)
    {
        Node[] result = doCopySourceNodes(startNode, endNode);
        copyAttributes(result);
        return result;
    }

    /**
     * startNode and endNode must be siblings, given in either order. The walk from startNode
     * either reaches endNode, keeping the order, or runs off the end, which means the two are
     * swapped. For example, with siblings A, B, C, start C and end A, the walk from C hits null,
     * so the range becomes A to C and three nodes are copied.
     */
    private static Node[] doCopySourceNodes(Node startNode, Node endNode)
    {
        Node start = startNode;
        Node end = endNode;

        if (start != end) {
            Node n = startNode;

            while (true) {
                if (n == endNode) {
                    break; // start = startNode, end = endNode.
                }
                if (n == null) {
                    // startNode and endNode were swapped.
                    start = endNode;
                    end = startNode;
                    break;
                }
                n = n.getNextSibling();
            }
        }

        int nodeCount = 0;
        
        // Counts the inclusive range so that the result array can be sized exactly.
        for (Node n = start; n != null; n = n.getNextSibling()) {
            ++nodeCount;
            if (n == end) {
                break;
            }
        }

        // Language attributes are those declared by the document type of the document owning the
        // range.
        Name[] langAttrs = whichLangAttributes(start.getDocument());

        Node[] result = new Node[nodeCount];
        int i = 0;

        for (Node n = start; n != null; n = n.getNextSibling()) {
            // Each node is copied with no destination parent, so any found language value,
            // including "", is written onto the copy.
            Node source = getNode(n, langAttrs, true, null);
            result[i++] = source;
            if (n == end) {
                break;
            }
        }

        return result;
    }

    /**
     * Builds a compact href for the selected xi:include element: the href text plus the pointer as
     * a fragment. It returns "-" when the selection is not an element or the inclusion is not XML;
     * an absent parse counts as XML. For example, href="ch.xml" with xpointer="element(intro)"
     * gives the fragment intro.
     */
    public static String toHref(NodeIterator selection)
    {
        Element included = XPathUtil.toElement(selection);
        if (included == null) {
            return "-"; 
        }

        String value = included.getAttribute(PARSE_ATTR);
        if (value != null) {
            value = value.toLowerCase().trim();

            // Only XML inclusions.
            if (!(value.equals("xml") || value.equals("application/xml") ||
                value.endsWith("+xml"))) {
                return "-"; 
            }
        }

        value = included.getAttribute(HREF_ATTR);
        // An absent href becomes "", which stands for the same document.
        String href = (value != null ? value.trim() : ""); 
        
        value = included.getAttribute(XPOINTER_ATTR);
        if (value == null) {
            value = included.getAttribute(FRAGID_ATTR);
        }
        if (value != null) {
            value = value.trim();

            if (value.startsWith("element(")) {
                // 8 is the length of "element(". Requiring rparen > 8 skips an empty scheme body
                // such as "element()".
                int rparen = value.indexOf(')', 8);
                if (rparen > 8) {
                    String scheme = value.substring(8, rparen); 

                    // element(/1) on another document names its whole content, so no fragment is
                    // kept; on the same document (empty href) it stays as written.
                    if ("/1".equals(scheme)) {
                        // element(/1) of another document: the whole
                        // document.
                        if (href.length() > 0) {
                            value = null;
                        }
                    } else if (scheme.indexOf('/') < 0) {
                        // element(ID) ==> ID.
                        value = scheme;
                    }
                } 
            } 
            href = URIComponent.setFragment(href, value);
        } 

        return href;
    }
}
