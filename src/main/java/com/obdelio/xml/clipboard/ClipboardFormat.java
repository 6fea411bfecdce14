/*
 * Converts between arrays of document nodes and clipboard XML text. format returns the
 * concatenated text when every node is plain text. Otherwise it deep-copies the nodes through
 * copyNodes, copyNode and doCopyNode, wrapping inclusion runs, custom properties and source URLs
 * in "clipboard" envelope elements whose attributes carry those values, then writes XML with a
 * declaration. The parse overloads load such XML, and docToNodes detaches the root, where
 * discardEnvelope recursively unwraps every envelope and turns its attributes back into node
 * properties. checkForFormat prepares a selection for format by stripping inclusion properties
 * from nodes that only partly cover an inclusion.
 */
package com.obdelio.xml.clipboard;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.KeyValuePair;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.DocumentWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class providing the support for all the operations linked
 * to the Clipboard Format.
 */
public final class ClipboardFormat {
    private ClipboardFormat() {
    }

    // --- Implementation details -----------------------------------------

    /**
     * XML namespace for elements and attributes used in Clipboard
     * Format.
     */
    public static final Namespace CLIPBOARD_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/namespace/clipboard");

    /**
     * Name of top-level element ("envelope") which contains an array
     * of pasting Nodes.
     */
    public static final Name ENVELOPE_NAME =
            Name.get(CLIPBOARD_NAMESPACE, "clipboard");

    /**
     * Empty element standing for an empty text node in Clipboard data.
     */
    public static final Name TEXT_PLACEHOLDER_NAME =
            Name.get(CLIPBOARD_NAMESPACE, "textPlaceholder");

    /**
     * The three properties an inclusion run carries; checkForFormat removes them together, and
     * envelopeProperties decodes each into a typed value.
     */
    public static final Name[] INCLUSION_PROPERTIES = {
            Constants.INCLUSION_PROPERTY,
            Constants.SOURCE_URL_PROPERTY,
            Constants.READ_ONLY_PROPERTY
    };

    /**
     * Parse an arbitrary String to extract an array of pasted nodes.
     *
     * @param stringData String data to be parsed
     *
     * @return the array or nodes or null if stringData does not
     * contain Clipboard Format data 
     */
    public static Node[] parse(String stringData) {
        // Non-trivial output of format always starts with this declaration, so strings lacking it
        // are treated as plain text and rejected without parsing.
        if (!stringData.startsWith("<?xml ")) {  // cheap test.
            return null;
        }

        InputSource is = new InputSource(new StringReader(stringData));
        // SYSTEM_ID is just a reasonable fake system id because,
        // ultimately, systemId is required for parsing files using
        // relative URLs.
        is.setSystemId(FileUtil.fileToURL(new File("(string)")).toExternalForm());
        return parse(is);
    }
   
    /**
     * Parse the Clipboard Format contents of a file to an array of
     * pasted nodes.
     *
     * @param f file to be parsed
     *
     * @return the array of pasted nodes
     * 
     * @exception IOException if the file could not be read
     */
    public static Node[] parse(File f) throws IOException {
        // Goes through the URL overload, so a file is read the same way as any URL.
        return parse(FileUtil.fileToURL(f));
    }

    /**
     * Parse the Clipboard Format contents of a URL to an array of
     * pasted nodes.
     *
     * @param url URL to be read and parsed
     *
     * @return the array of pasted nodes
     *
     * @exception IOException if the URL could not be opened
     */
    public static Node[] parse(URL url) throws IOException {
        // Never cache the connection.
        InputStream is = URLUtil.openStreamNoCache(url);
        try {
            InputSource isrc = new InputSource(is);
            isrc.setSystemId(url.toExternalForm());
            return parse(isrc);
        } finally {
            // The stream is closed even when loading fails; parse(InputSource) reports such
            // failures as null rather than throwing.
            is.close();
        }
    }

    /**
     * Parse the Clipboard Format contents of a SAX InputSource to an
     * array of pasted nodes.
     *
     * @param is SAX InputSource to be parsed
     *
     * @return the array of pasted nodes or null if InputSource does
     * not contain Clipboard format contents
     */
    public static Node[] parse(InputSource is) {
        Document doc = null;

        DocumentLoader loader = new DocumentLoader();
        try {
            // Every load failure, including an I/O error while reading, leaves doc null and so
            // gives a null result.
            doc = loader.load(is);
        } catch (SAXParseException e) {
            // InputSource does not contain Clipboard format contents.
        } catch (SAXException e) {
            // InputSource does not contain Clipboard format contents.
        } catch (IOException e) {
        }

        if (doc == null) {
            return null;
        }

        return docToNodes(doc);
    }

    /**
     * Consumes doc: its root is detached and the envelopes inside it are dismantled, leaving the
     * document without a root element.
     */
    public static Node[] docToNodes(Document doc) {
        PrefixEntry[] prefixes = null;
        PrefixPreferences pp = (PrefixPreferences) doc.getProperty(
                Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        // The clipboard and property namespaces are removed from the document's own prefix map, so
        // only prefixes of real content are handed on; an empty remainder means no prefixes are
        // stored.
        if (pp != null) {
            // Ignore clip and propset prefixes.
            pp.remove(CLIPBOARD_NAMESPACE);
            pp.remove(Constants.PROPERTY_NAMESPACE);

            prefixes = pp.getAll();
            if (prefixes.length == 0) {
                prefixes = null;
            }
        }

        // The root is removed from doc before unwrapping, so the returned nodes are no longer
        // children of the loaded document.
        Element root = doc.getRootElement();
        // Detach the root element, then unwrap the envelopes.
        doc.removeChild(root);
        Object result = discardEnvelope(root);

        Node[] array;
        // A non-envelope root comes back as itself and is wrapped in a one-element array; an
        // envelope root yields its unwrapped children.
        if (result instanceof Node) {
            array = new Node[] { (Node) result };
        } else {
            array = (Node[]) result;
        }

        if (prefixes != null) {
            // Store declared prefixes on every element node.
            for (Node node : array) {
                // Only top-level element nodes get the prefixes; text, comments and descendants do
                // not.
                if (node.getType() == Node.Type.ELEMENT) {
                    node.putProperty(Constants.DECLARED_PREFIXES_PROPERTY,
                                     prefixes);
                }
            }
        }

        return array;
    }

    /**
     * Returns either a single Node or a Node[], and callers tell them apart with instanceof.
     * Non-elements come back unchanged, placeholders become new empty Text nodes and envelopes
     * become arrays of their unwrapped children. Other elements are unwrapped in place and
     * returned.
     */
    private static Object discardEnvelope(Node node) {
        if (node.getType() == Node.Type.ELEMENT) {
            Element elem = (Element) node;
            Name name = elem.getName();

            if (name == ENVELOPE_NAME) {
                Object[] defaultProperties = envelopeProperties(elem);

                // Sized for one slot per child; each nested envelope replaces its one slot with
                // its own nodes.
                Node[] array = new Node[elem.getChildCount()];
                int n = 0;
                Node child = elem.getFirstChild();
                while (child != null) {
                    Node nextChild = child.getNextSibling();
                    // The child is detached before recursion so that it, or whatever replaces it,
                    // can go into the result array without a parent.
                    elem.removeChild(child);

                    Object result = discardEnvelope(child);
                    if (result instanceof Node) {
                        array[n] = (Node) result;
                        // Properties from this envelope's attributes go onto every node it yields;
                        // for nodes from a nested envelope, they are put after that inner
                        // envelope's own.
                        if (defaultProperties != null) {
                            addProperties(defaultProperties, array[n]);
                        }
                        ++n;
                    } else {
                        Node[] children = (Node[]) result;

                        // The array grows by the nested count minus the slot it replaces: an
                        // envelope of 3 children whose second child is an envelope of 4 gives 3 +
                        // 4 - 1 = 6 slots, and an empty nested envelope shrinks 3 to 2.
                        Node[] array2 = new Node[array.length + children.length - 1];
                        System.arraycopy(array, 0, array2, 0, n);
                        array = array2;

                        for (int i = 0; i < children.length; ++i) {
                            array[n] = children[i];
                            if (defaultProperties != null) {
                                addProperties(defaultProperties, array[n]);
                            }
                            ++n;
                        }
                    }

                    child = nextChild;
                }
                // n equals the length because each child fills either its own slot or exactly the
                // slots added for it.
                assert n == array.length;

                return array;
            } else if (name == TEXT_PLACEHOLDER_NAME) {
                // Reverses doCopyNode, which writes an empty text node as this placeholder
                // element.
                return new Text();
            } else {
                Node child = elem.getFirstChild();
                while (child != null) {
                    Node nextChild = child.getNextSibling();

                    Object result = discardEnvelope(child);
                    // Only replaced children are moved; a child that came back as itself, having
                    // been unwrapped in place, stays where it is.
                    if (result != child) {
                        elem.removeChild(child);
                        if (result instanceof Node) {
                            // Inserting at the saved next sibling keeps the replacement, or each
                            // array item in order, where the child was.
                            elem.insertChild(nextChild, (Node) result);
                        } else {
                            Node[] array = (Node[]) result;
                            for (int i = 0; i < array.length; ++i) {
                                elem.insertChild(nextChild, array[i]);
                            }
                        }
                    }

                    child = nextChild;
                }

                return elem;
            }
        } else {
            return node;
        }
    }

    /**
     * Builds a flat name, value array from the envelope's attributes for addProperties. It returns
     * null when there are no attributes, and it drops attributes whose value cannot be decoded
     * rather than failing the paste.
     */
    private static Object[] envelopeProperties(Element envelope) {
        int attributeCount = envelope.getAttributeCount();
        if (attributeCount == 0) {
            return null;
        }

        Object[] array = new Object[2*attributeCount];
        int n = 0;
        Iterator iter = envelope.getAttributes();
        while (iter.hasNext()) {
            Attribute attr = (Attribute) iter.next();
            Name name = attr.name;
            String value = attr.value;
            Object property = null;

            if (name == Constants.SOURCE_URL_PROPERTY) {
                try {
                    // A malformed URL drops the property.
                    property = URLUtil.newURL(value);
                } catch (MalformedURLException e) {
                }
            } else if (name == Constants.READ_ONLY_PROPERTY) {
                // Any value other than "true" is dropped, so read-only is never set to false here.
                if ("true".equals(value)) {
                    property = Boolean.TRUE;
                }
            } else if (name == Constants.INCLUSION_PROPERTY) {
                // The value is "className:argument" as written by inclusionValue, and splitting at
                // the first colon lets the argument contain colons. The class must be an Inclusion
                // subclass with a public String constructor; any failure drops the property.
                int pos = value.indexOf(':');
                if (pos >= 0) {
                    String className = value.substring(0, pos);
                    String argument = value.substring(pos + 1);
                    try {
                        Class<? extends Inclusion> inclusionClass =
                            Class.forName(className, false,
                                          ClipboardFormat.class.getClassLoader())
                                 .asSubclass(Inclusion.class);
                        Constructor constructor = inclusionClass.getConstructor(STRING_PARAMETER);
                        property = (Inclusion) constructor.newInstance(argument);
                    } catch (Throwable e) {
                    }
                }
            } else { // custom property
                // Any other attribute becomes a String-valued property, which is how copyNode's
                // "__" custom properties come back.
                property = value;
            }

            if (property != null) {
                array[n++] = name;
                array[n++] = property;
            }
        }

        // Trimmed to the pairs kept, so an envelope whose attributes were all dropped gives an
        // empty array, not null.
        return ArrayUtil.trimToSize(array, n);
    }

    /**
     * The constructor signature required of Inclusion classes named in clipboard data.
     */
    private static final Class<?>[] STRING_PARAMETER =
            new Class<?>[] { String.class };

    private static void addProperties(Object[] defaultProperties, Node node) {
        for (int i = 0; i < defaultProperties.length; i += 2) {
            node.putProperty((Name) defaultProperties[i], defaultProperties[i + 1]);
        }
    }

    /**
     * Serialize an array of nodes to an XML string.
     *
     * @param nodes array of Nodes to be serialized
     * @param len number of nodes of the array to be serialized
     * @param prefixes namespace prefixes to reuse (use
     * DocumentWriter's heuristics for selecting prefixes when this
     * parameter is null)
     * @param keepInclusions whether to keep Inclusion's
     *
     * @return an XML string representing the array of nodes
     */
    public static String format(Node[] nodes, int len, PrefixEntry[] prefixes,
            boolean keepInclusions) {
        // Never create Clipboard Format xml:string contents for the
        // trivial case of an array made only with text nodes. Thus,
        // in particular, ClipboardFormat.parse() can be applied only
        // on these non-trivial contents.
        int nontrivial = 0;

        // The array is trivial only if every node is text and none carries an inclusion that must
        // be kept; with keepInclusions false, inclusion text counts as plain text.
        for (int i = 0; i < len; ++i) {
            Node node = nodes[i];
            if (node.getType() != Node.Type.TEXT || (node.getInclusion() != null && keepInclusions)) {
                nontrivial = 1;
                break;
            }
        }

        // Trivial arrays are returned as raw text with no XML; for len 0 the loop below runs zero
        // times and yields "".
        if (nontrivial == 0) {
            if (len == 1) {
                return ((Text) nodes[0]).getText();
            } else {
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < len; ++i) {
                    buf.append(((Text) nodes[i]).getText());
                }
                return buf.toString();
            }
        }

        // Non trivial array.

        StringWriter sw = new StringWriter();

        DocumentWriter writer = new DocumentWriter(sw);
        if (prefixes != null) {
            writer.setPrefixPreferences(prefixes);
        }

        // Copies are serialized so the caller's nodes are not moved into the new document. A run
        // of nodes sharing an inclusion becomes one envelope, so the copy may be shorter than len.
        nodes = copyNodes(nodes, len, keepInclusions);

        Document doc = new Document();
        // A lone element becomes the document root directly, and parse returns it as a one-element
        // array; anything else, including a single text or comment node, goes inside an envelope
        // because an XML document needs a single root element.
        if (nodes.length == 1 && nodes[0].getType() == Node.Type.ELEMENT) {
            doc.appendChild(nodes[0]);
        } else {
            Element envelope = new Element(ENVELOPE_NAME);
            for (int i = 0; i < nodes.length; ++i) {
                envelope.appendChild(nodes[i]);
            }

            doc.appendChild(envelope);
        }

        // The declaration is written first, so the output always passes parse's "<?xml " check.
        sw.write("<?xml version=\"1.0\"?>\n");
        try {
            writer.write(doc);
            writer.flush();
        } catch (IOException e) {
            // We are writing to a String so don't expect any IOException.
            e.printStackTrace();
            return null;
        }

        return sw.toString();
    }

    /**
     * Copies the first len nodes. With keepInclusions, each maximal run of consecutive nodes that
     * share the same Inclusion instance becomes one read-only envelope.
     */
    private static Node[] copyNodes(Node[] nodes, int len,
            boolean keepInclusions) {
        Node[] copy = new Node[len];
        int n = 0;

        for (int i = 0; i < len; ++i) {
            Node node = nodes[i];

            if (keepInclusions) {
                Inclusion inclusion = (Inclusion) node.getProperty(Constants.INCLUSION_PROPERTY);
                if (inclusion != null) {
                    // This node is part of an inclusion.

                    Element clipboard = new Element(ENVELOPE_NAME);
                    clipboard.putAttribute(Constants.INCLUSION_PROPERTY,
                                           inclusionValue(inclusion));
                    clipboard.putAttribute(Constants.READ_ONLY_PROPERTY, "true");

                    // Compute length of inclusion in array.

                    int inclusionLen = 1;

                    // The run's URL goes on the envelope only if no node in the run has a
                    // different non-null URL; a run whose first node has no URL but a later node
                    // has one fails this, since url2.equals(null) is false.
                    URL url = (URL) node.getProperty(Constants.SOURCE_URL_PROPERTY);
                    boolean oneSourceURL = true;

                    int k = i + 1;
                    while (k < len) {
                        Node n2 = nodes[k];
                        Inclusion inclusion2 = (Inclusion) n2.getProperty(Constants.INCLUSION_PROPERTY);
                        if (inclusion2 != inclusion) {
                            break;
                        }

                        ++inclusionLen;
                        if (oneSourceURL) {
                            URL url2 = (URL) n2.getProperty(Constants.SOURCE_URL_PROPERTY);
                            if (url2 != null && !url2.equals(url)) {
                                oneSourceURL = false;
                            }
                        }

                        ++k;
                    }

                    if (oneSourceURL) {
                        if (url != null) {
                            clipboard.putAttribute(Constants.SOURCE_URL_PROPERTY,
                                                   url.toExternalForm());
                        }

                        // Mode 1 tells copyNode that the URL is already on the envelope; mode 2 in
                        // the else branch makes each node record its own.
                        for (k = 0; k < inclusionLen; ++k) {
                            clipboard.appendChild(copyNode(nodes[i + k], true,
                                                           1));
                        }
                    } else {
                        for (k = 0; k < inclusionLen; ++k) {
                            clipboard.appendChild(copyNode(nodes[i + k], true,
                                                           2));
                        }
                    }

                    // i point at last processed node.
                    i += (inclusionLen - 1);

                    // With A and B sharing an inclusion and C not, inclusionLen is 2, so i moves
                    // from 0 to 1 and the loop's ++i resumes at C.
                    copy[n++] = clipboard;
                    continue;
                }
            }

            // Nodes outside any inclusion, or every node when inclusions are not kept, are copied
            // in mode 0, which records no URL.
            copy[n++] = copyNode(node, keepInclusions, 0);
        }

        // Trimmed because an inclusion run takes one slot for several nodes.
        return ArrayUtil.trimToSize(copy, n);
    }

    /**
     * Copies node and wraps the copy in a metadata envelope when there is something to record: its
     * source URL in mode 2, and any custom properties. discardEnvelope later turns those
     * attributes back into properties of the copy.
     */
    private static Node copyNode(Node node, boolean keepInclusions,
            int valueMode) {
        Element meta = null;

        if (keepInclusions) {
            switch (valueMode) {
                case 1:
                    // The source URL is already on the enclosing envelope;
                    // descendants are copied in mode 2.
                    
                    valueMode = 2; 
                    break;
                
                case 2:
                    // Record the source URL of this node, if any.
                    
                    URL url = (URL) node.getProperty(Constants.SOURCE_URL_PROPERTY);
                    if (url != null) {
                        if (meta == null) {
                            meta = new Element(ENVELOPE_NAME);
                        }

                        meta.putAttribute(Constants.SOURCE_URL_PROPERTY,
                                          url.toExternalForm());
                    }
                    break;
                
                default:
                    break;
            }
        }

        if (node.getPropertyCount() > 0) {
            Iterator iter = node.getProperties();
            while (iter.hasNext()) {
                KeyValuePair pair = (KeyValuePair) iter.next();
                Name key = (Name) pair.key;
                // Only properties whose local name ends in "__" are treated as custom; their
                // values are serialized through toString, so they come back as strings.
                if (key.localPart.endsWith("__")) { // custom property
                    if (meta == null) {
                        meta = new Element(ENVELOPE_NAME);
                    }

                    meta.putAttribute(key, pair.value.toString());
                }
            }
        }

        // Mode 1 was switched to 2 above, so descendants of a run's top node record their own
        // URLs.
        Node copy = doCopyNode(node, keepInclusions, valueMode);

        if (meta != null) {
            meta.appendChild(copy);
            return meta;
        } else {
            return copy;
        }
    }

    /**
     * Deep-copies a node of one of the four handled types. Element children go through copyNode,
     * so metadata envelopes and inclusion runs can appear at any depth.
     */
    private static Node doCopyNode(Node node, boolean keepInclusions,
            int valueMode) {
        final Node copy;

        switch (node.getType()) {
            case TEXT: {
                Text text = (Text) node;
                // An empty text node is written as a placeholder element, since it would otherwise
                // vanish from the XML.
                if (text.getTextLength() == 0) {
                    // Empty "text" placeholder.
                    // See comment for TEXT_PLACEHOLDER_NAME.
                    copy = new Element(TEXT_PLACEHOLDER_NAME);
                } else {
                    copy = new Text(text.getText());
                }
                break;
            }

            case COMMENT: {
                Comment comment = (Comment) node;
                copy = new Comment(comment.getText());
                break;
            }

            case PROCESSING_INSTRUCTION: {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                copy = new ProcessingInstruction(pi.getTarget(), pi.getText());
                break;
            }

            case ELEMENT: {
                Element elem = (Element) node;
                Element elemCopy = new Element(elem.getName());

                // Attributes are copied by name and value onto the new element.
                if (elem.getAttributeCount() > 0) {
                    Iterator iter = elem.getAttributes();
                    while (iter.hasNext()) {
                        Attribute attr = (Attribute) iter.next();
                        elemCopy.putAttribute(attr.name, attr.value);
                    }
                }
                
                Node child = elem.getFirstChild();
                while (child != null) {
                    Node nextChild = child.getNextSibling();
                    
                    Element childCopy = null;

                    Inclusion inclusion = null;
                    // Detects runs the same way as copyNodes, but walks siblings instead of an
                    // array; a run ends at the first sibling with a different Inclusion instance.
                    if (keepInclusions &&
                            (inclusion = (Inclusion) child.getProperty(Constants.INCLUSION_PROPERTY)) != null) {
                        /*
                        Lookup sequence of adjacent child nodes which have the
                        same Inclusion.
                        */
                        
                        childCopy = new Element(ENVELOPE_NAME);
                        childCopy.putAttribute(Constants.INCLUSION_PROPERTY,
                                               inclusionValue(inclusion));
                        childCopy.putAttribute(Constants.READ_ONLY_PROPERTY,
                                               "true");

                        Node lastChildInIncl = child;
                        
                        URL sourceURL = (URL) child.getProperty(Constants.SOURCE_URL_PROPERTY);
                        boolean oneSourceURL = true;

                        Node child2 = child.getNextSibling();
                        while (child2 != null) {
                            Inclusion inclusion2 = (Inclusion) child2.getProperty(Constants.INCLUSION_PROPERTY);
                            if (inclusion2 != inclusion) {
                                break;
                            }

                            lastChildInIncl = child2;
                            if (oneSourceURL) {
                                URL url2 = (URL) child2.getProperty(Constants.SOURCE_URL_PROPERTY);
                                // As in copyNodes, any differing non-null URL sends every node of
                                // the run through mode 2.
                                if (url2 != null && !url2.equals(sourceURL)) {
                                    oneSourceURL = false;
                                }
                            }

                            child2 = child2.getNextSibling();
                        }

                        if (oneSourceURL) {
                            if (sourceURL != null) {
                                childCopy.putAttribute(Constants.SOURCE_URL_PROPERTY,
                                                       sourceURL.toExternalForm());
                            }
                            
                            child2 = child;
                            while (true) {    
                                childCopy.appendChild(copyNode(child2, true, 1));
                                if (child2 == lastChildInIncl) {
                                    break;
                                }
                                child2 = child2.getNextSibling();
                            }
                        } else {
                            child2 = child;
                            while (true) {          
                                childCopy.appendChild(copyNode(child2, true, 2));
                                if (child2 == lastChildInIncl) {
                                    break;
                                }
                                child2 = child2.getNextSibling();
                            }
                        }
                        
                        // Skips past the run so its nodes are not copied a second time.
                        nextChild = lastChildInIncl.getNextSibling();
                        elemCopy.appendChild(childCopy);
                    } else {
                        // Children outside an inclusion keep the parent's mode, so mode 2
                        // recording continues down the tree.
                        elemCopy.appendChild(copyNode(child, keepInclusions, 
                                        valueMode));
                    }

                    child = nextChild;
                }

                copy = elemCopy;
                break;
            }

            default: {
                // Only the four handled node types can be copied; any other type yields null.
                assert (false);
                copy = null;
                break;
            }
        }

        return copy;
    }

    /**
     * Encodes the Inclusion as its class name, a colon and its clipboard form, which
     * envelopeProperties splits at the first colon and rebuilds through a String constructor.
     */
    private static String inclusionValue(Inclusion inclusion) {
        StringBuilder buf = new StringBuilder(inclusion.getClass().getName());
        buf.append(':');
        buf.append(inclusion.toClipboardForm());
        return buf.toString();
    }

    /**
     * Returns the array to pass to format: the same array when nothing must change, otherwise a
     * new array in which inclusion nodes that would paste as a broken inclusion are replaced by
     * copies without inclusion properties. The input array itself is not modified, and null or len
     * 0 is returned as is.
     */
    public static Node[] checkForFormat(Node[] nodes, int len) {
        if (nodes == null || len == 0) {
            return nodes;
        }

        // Check whether the nodes are contiguous siblings.

        boolean mixedParents = false;

        Inclusion first = null, last = null;

        Node node = nodes[0];
        for (int i = 1; i < len; ++i) {
            Node n2 = nodes[i];
            // Contiguous means each node's previous sibling is the node before it in the array;
            // the first mismatch marks the selection as spanning parents or gaps.
            if (n2.getPreviousSibling() != node) {
                mixedParents = true;
                break;
            }
            node = n2;
        }

        if (!mixedParents) {
            node = nodes[0];

            Node left = node.getPreviousSibling();
            first = (Inclusion) node.getProperty(Constants.INCLUSION_PROPERTY);
            // first is kept only when Node.sameInclusion reports that the first node shares its
            // inclusion with its left neighbour, meaning the selection starts inside an inclusion;
            // the same check on the right sets last.
            if (!Node.sameInclusion(node, left)) {
                first = null;
            }

            node = nodes[len - 1];

            Node right = node.getNextSibling();
            last = (Inclusion) node.getProperty(Constants.INCLUSION_PROPERTY);
            if (!Node.sameInclusion(node, right)) {
                last = null;
            }
        }

        if (mixedParents || first != null || last != null) {
            // Copy the nodes which are only part of an inclusion and
            // remove their inclusion properties.

            Node[] array = new Node[len];
            for (int i = 0; i < len; ++i) {
                node = nodes[i];
                Inclusion inclusion = (Inclusion) node.getProperty(Constants.INCLUSION_PROPERTY);
                if (inclusion != null) {
                    // With mixed parents every inclusion node is stripped; otherwise only nodes of
                    // an inclusion cut at either edge are, so inclusions lying wholly inside the
                    // selection keep their properties.
                    if (mixedParents || inclusion == first || inclusion == last) {
                        node = node.copy();
                        node.removeProperties(INCLUSION_PROPERTIES, true);
                    }
                }

                array[i] = node;
            }

            nodes = array;
        }

        return nodes;
    }
}
