package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IdEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * XIncluder performs XML inclusion on a Tree,
 * i.e. literally substitutes the nodes causing these inclusions by
 * the nodes included by these XInclusions.
 */
public final class XIncluder implements XInclusionContext
{
    public XIncluder(XInclusionScheme[] xInclusionSchemes)
    {
        this.xInclusionSchemes = xInclusionSchemes;
    }

    // -----------------------------------------------------------------------
    // process(Tree)
    // -----------------------------------------------------------------------

    /**
     * Processes given Tree by performing XML inclusion on it.
     *
     * <p>Given Tree need to be attached to its Document. It
     * may be the Document itself or any of its subtrees. The Document to
     * which the Tree is attached need to have a non-null
     * {@link com.obdelio.xml.doc.Document#getSourceURL sourceURL}.
     *
     * @param tree the Tree into which XML inclusion will be
     * performed.
     * @param srcNodes an optional List. This List will be populated
     * with the replaced nodes and the replacement nodes of each performed
     * XML inclusion.
     * @param console an optional Console.
     * @param errors an optional List. This List will be populated
     * with errors detected while performing XML inclusion.
     * @param warnings an optional List.
     * @return true if any XML inclusion was actually performed.
     */
    public boolean process(
        Tree tree, List<Node[]> srcNodes,
        Console console, List<LoadError> errors, List<LoadError> warnings)
    {
        this.console = console;
        this.loadErrors = errors;
        this.loadWarnings = warnings;

        updating = false;

        // (tree.getDocument().getSourceURL() -> doc)
        urlToDoc = new HashMap<URL, Doc>();

        // docList[0..processedDocCount[ = the documents to be processed.
        // Other documents (at processedDocCount and above) are loaded
        // during processing.
        docList = new ArrayList<Doc>();

        Document doc = tree.getDocument();

        if (doc == null) {
            throw new IllegalArgumentException
                ("tree not attached to the document tree");
        }

        URL docURL = doc.getSourceURL();

        if (docURL == null) {
            throw new IllegalArgumentException
                ("tree's document has no source URL");
        }

        Doc d = new Doc(doc, false);
        urlToDoc.put(docURL, d);
        docList.add(d);
        processedDocCount = 1;

        doc.setNotifyDisabled(true);

        Tree parent;

        if (tree.getType() == Node.Type.DOCUMENT) {
            parent = tree;

            // All inclusions found inside the document.
            collectIncludes(InclType.INCLUDED, null, tree, d);
        } else {
            parent = tree.getParent();

            // Inclusions found in tree itself and inside it.
            collectIncludes(InclType.INCLUDED, null, tree, tree, d);
        }

        process();

        ArrayList<Incl> inclList = d.inclList;
        int count = inclList.size();
        boolean replaced = false;

        if (count > 0) {
            // Drops Incls whose nodes ended up inside nodes included by another kind of Inclusion.
            // From here on only the first count entries of inclList are used.
            count = findReplacementNodes(parent, inclList);

            // Prepare replacement: build nodes ready to be inserted to
            // replace inclusion source nodes: including space normalization.
            for (int i = 0; i < count; ++i) {
                Incl incl = inclList.get(i);
                incl.replacementNodes =
                    normalizeSpace(incl.replacementNodes, doc);

                // Put back the replaced nodes into tree.
                replaceNodes(incl.replacementNodes, incl.replacedNodes);
            }
        }

        // Must come before beginEdit so that the replacements below are reported to listeners.
        doc.setNotifyDisabled(false);

        if (count > 0) {
            doc.beginEdit();

            for (int i = 0; i < count; ++i) {
                Incl incl = inclList.get(i);

                // Put included nodes into tree.
                replaceNodes(incl.replacedNodes, incl.replacementNodes);

                if (srcNodes != null) {
                    srcNodes.add(incl.replacedNodes);
                    srcNodes.add(incl.replacementNodes);
                }
            }

            doc.endEdit();
            replaced = true;
        }

        return replaced;
    }

    /**
     * Returns nodes unchanged when the document type is null or AnyDocumentType. The normalizer is
     * cached and rebuilt only when the document type changes between calls.
     */
    private Node[] normalizeSpace(Node[] nodes, Document doc)
    {
        // Normalizes the space found in included nodes according to the
        // document type of doc. Whitespace text nodes are removed when
        // the parent element has element-only content.

        DocumentType docType = (DocumentType)
            doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

        if (spaceNormalizer == null ||
            !spaceNormalizer.getDocumentType().equals(docType)) {

            if (docType != null && !(docType instanceof AnyDocumentType)) {
                spaceNormalizer = new SpaceNormalizer(docType);
            } else {
                spaceNormalizer = null;
            }
        }

        if (spaceNormalizer != null) {
            boolean elementContent = false;
            Element parent = null;
            int len = nodes.length;

            // A single node is never checked for element-only content, so a lone whitespace text
            // node is always kept. For example, 3 nodes with whitespace at both ends and an
            // element in the middle become 1 element.
            if (len > 1) {
                parent = nodes[0].getParentElement();

                if (parent != null) {
                    ElementType eltType = docType.getElementType(parent);

                    if (eltType != null) {
                        elementContent =
                            (eltType.getElementContentType() ==
                             ContentType.ELEMENT_ONLY);
                    }
                }
            }

            int newLen = len;

            for (int i = 0; i < len; ++i) {
                Node n = nodes[i];

                switch (n.getType()) {
                case TEXT:
                    if (elementContent && ((Text) n).isXMLSpace()) {
                        // At least one node is always kept.
                        if (newLen > 1) {
                            parent.removeChild(n);
                            nodes[i] = null;
                            --newLen;
                        }
                    }
                    break;
                case ELEMENT:
                    spaceNormalizer.processSpace((Element) n);
                    break;
                default:
                    break;
                }
            }

            if (newLen != len) {
                Node[] newNodes = new Node[newLen];
                int count = 0;

                for (int i = 0; i < len; ++i) {
                    Node n = nodes[i];
                    if (n == null) continue;

                    newNodes[count++] = n;
                }

                nodes = newNodes;
            }
        }

        return nodes;
    }

    // Replace nodes oldNodes[] by newNodes[].
    private static void replaceNodes(Node[] oldNodes, Node[] newNodes)
    {
        Tree parent = oldNodes[0].getParent();

        int last = oldNodes.length - 1;
        Node nextSibling = oldNodes[last].getNextSibling();

        for (int i = 0; i < oldNodes.length; ++i) {
            parent.removeChild(oldNodes[i]);
        }

        for (int i = 0; i < newNodes.length; ++i) {
            parent.insertChild(nextSibling, newNodes[i]);
        }
    }

    // Find the replacement nodes of each Incl of inclList in tree: these
    // are the nodes currently found in tree for the Incl's XInclusion.
    //
    // Incls whose nodes are found inside nodes included by some other
    // kind of Inclusion get no replacement nodes and are removed from
    // inclList. Returns the number of remaining Incls.

    private static int findReplacementNodes(Tree parent, ArrayList<Incl> inclList)
    {
        int len = inclList.size();
        IdentityHashMap<Inclusion,Incl> map = new IdentityHashMap<Inclusion,Incl>(len);

        for (int i = 0; i < len; ++i) {
            Incl incl = inclList.get(i);
            map.put(incl.xInclusion, incl);
        }

        doFindReplacementNodes(parent, false, map);

        int count = 0;

        // Walks backwards so that remove(i) does not shift the indices still to be visited.
        for (int i = len-1; i >= 0; --i) {
            Incl incl = inclList.get(i);

            if (incl.replacementNodes == null) {
                inclList.remove(i);
            } else {
                ++count;
            }
        }

        return count;
    }

    /**
     * errorfulSubTree becomes true once the walk enters an element carrying a non-XInclusion
     * Inclusion, and it stays true for the whole subtree below it.
     */
    private static void doFindReplacementNodes(
        Tree parent, boolean errorfulSubTree, // true if inside nodes included by some other Inclusion.
        IdentityHashMap<Inclusion,Incl> map)
    {
        Node n2;
        for (Node n1 = parent.getFirstChild(); n1 != null; n1 = n2) {
            n2 = n1.getNextSibling();
            Inclusion inclusion = n1.getInclusion();

            if (inclusion != null) {
                if (inclusion instanceof XInclusion) {
                    Node begin = n1;
                    Node end = n1;

                    // Consecutive siblings that share the same Inclusion instance form one
                    // included range. n2 is left on the first sibling after that range.
                    while (n2 != null &&
                           n2.getInclusion() == inclusion) {
                        end = n2;
                        n2 = n2.getNextSibling();
                    }

                    Incl incl = map.get(inclusion);

                    if (incl != null) {
                        if (errorfulSubTree) {
                            // Nested XInclusion nodes lose their inclusion and read-only marks, so
                            // they stay as plain content of the outer inclusion.
                            unsetInclusionProperties(begin, end);

                            incl.replacementNodes = null;
                        } else {
                            incl.replacementNodes = copyNodeRange(begin, end);
                        }
                    }
                } else {
                    if (n1.getType() == Node.Type.ELEMENT) {
                        // Element included by some other kind of Inclusion.
                        doFindReplacementNodes
                            ((Element) n1, true, map);
                    }
                }
            } else {
                if (n1.getType() == Node.Type.ELEMENT) {
                    doFindReplacementNodes((Element) n1, errorfulSubTree, map);
                }
            }
        }
    }

    // Unset inclusion properties on the nodes begin..end.
    private static void unsetInclusionProperties(Node begin, Node end)
    {
        Node n = begin;

        while (n != null) {
            n.removeProperty(Constants.INCLUSION_PROPERTY);
            n.removeProperty(Constants.READ_ONLY_PROPERTY);

            if (n == end) {
                break;
            }

            n = n.getNextSibling();
        }
    }

    // Return the sibling nodes begin..end as an array.
    private static Node[] copyNodeRange(Node begin, Node end)
    {
        // begin and end must be siblings with end reachable from begin. Otherwise the walk runs
        // past the last sibling and fails. For example, with begin==end the count is 1.
        int count = 0;

        for (Node n = begin; n != end; n = n.getNextSibling()) {
            ++count;
        }
        ++count;

        Node[] out = new Node[count];

        int index = 0;

        for (Node n = begin; n != end; n = n.getNextSibling()) {
            out[index++] = n;
        }
        out[index] = end;

        return out;
    }

    // -----------------------------------------------------------------------
    // update(Document[])
    // -----------------------------------------------------------------------

    /**
     * Updates specified Documents.
     *
     * @param docs the Documents to update.
     * @param console an optional Console.
     * @param errors an optional List. This List will be populated
     * with errors detected while performing XML inclusion.
     * @param warnings an optional List.
     * @return true if any of given Documents were actually updated.
     */
    public boolean update(
        Document[] docs,
        Console console, List<LoadError> errors, List<LoadError> warnings)
    {
        this.console = console;
        this.loadErrors = errors;
        this.loadWarnings = warnings;

        updating = true;

        // (doc.getSourceURL() -> doc)
        urlToDoc = new HashMap<URL, Doc>();

        // docList[0..processedDocCount[ = the documents to be processed.
        // Other documents (at processedDocCount and above) are loaded
        // during processing.
        docList = new ArrayList<Doc>();
        // Counted up per document, so every document given here is processed, not only the first.
        processedDocCount = 0;

        for (int i = 0; i < docs.length; ++i) {
            Document doc = docs[i];

            URL docURL = doc.getSourceURL();

            if (docURL == null) {
                throw new IllegalArgumentException
                    ("documents[" + i + "] has no source URL");
            }

            Doc d = new Doc(doc, false);
            urlToDoc.put(docURL, d);
            docList.add(d);
            ++processedDocCount;

            // Notifications are turned back on per document after replacement, further down.
            doc.setNotifyDisabled(true);

            // Collect included nodes marked for update within this document.
            collectUpdates(doc.getRootElement(), d);
        }

        process();

        boolean replaced = false;

        for (int j = 0; j < processedDocCount; ++j) {
            Doc d = docList.get(j);
            Document doc = d.document;

            ArrayList<Incl> inclList = d.inclList;
            int count = inclList.size();

            if (count > 0) {
                count = findReplacementNodes(d.document, inclList);

                // Prepare replacement: build nodes ready to be inserted to
                // replace inclusion source nodes: including space normalization.
                for (int i = 0; i < count; ++i) {
                    Incl incl = inclList.get(i);
                    incl.replacementNodes =
                        normalizeSpace(incl.replacementNodes, doc);

                    // Put back the replaced nodes into tree.
                    replaceNodes(incl.replacementNodes, incl.replacedNodes);
                }
            }

            doc.setNotifyDisabled(false);

            if (count > 0) {
                doc.beginEdit();

                for (int i = 0; i < count; ++i) {
                    Incl incl = inclList.get(i);
                    Node[] n = incl.replacedNodes;

                    // updateInclusion replaces the range n[0]..n[last] with the new nodes. It
                    // relies on the directives already having been swapped back to replacedNodes
                    // above.
                    Tree parent = n[0].getParent();
                    parent.updateInclusion(n[0], n[n.length-1], incl.replacementNodes);
                }

                doc.endEdit();
                replaced = true;
            }
        }

        return replaced;
    }

    // -----------------------------------------------------------------------

    private enum InclType {
        INCLUDED,
        UPDATED,
        NESTED
    }

    private static final class Incl
    {
        /**
         * Path of inclusion ids from the outermost directive down to this one. An id appearing
         * twice on one path means an inclusion loop.
         */
        public final InclType type;
        public final int[] id;

        public final XInclusion xInclusion;

        // These nodes will be replaced by replacementNodes.
        public final Node[] replacedNodes;

        // Only set if type = UPDATED: the nodes returned by
        // xInclusion.uninclude(), which replace replacedNodes inside the
        // Tree until the update is performed. Null if none.
        public final Node[] directiveNodes;

        // Nodes to replace replacedNodes. Set to the result of calling
        // xInclusion.include().
        public Node[] replacementNodes;

        public Incl(InclType type, int[] id,
                    XInclusion xInclusion, Node[] replacedNodes)
        {
            this.type = type;
            this.id = id;

            this.xInclusion = xInclusion;
            this.replacedNodes = replacedNodes;

            Node[] directiveNodes = null;

            if (type == InclType.UPDATED) {
                directiveNodes = xInclusion.uninclude
                    (replacedNodes[0], replacedNodes[replacedNodes.length-1]);

                // An empty array would break replaceNodes, which indexes [0].
                if (directiveNodes != null && directiveNodes.length == 0) {
                    directiveNodes = null; // Ignored...
                }

                if (directiveNodes != null) {
                    replaceNodes(replacedNodes, directiveNodes);
                }
            }

            this.directiveNodes = directiveNodes;
        }
    }

    private static final class Doc
    {
        public final Document document;
        /**
         * True for documents loaded through getDocument, false for the documents given to process
         * or update.
         */
        public final boolean isWorkingCopy;

        // Lazily created when the first call to Doc.findElementById()
        // occurs.
        public HashMap<String, IdEntry> ids;

        public ArrayList<Incl> inclList;
        public ArrayList<Incl> processList;

        public Doc(Document document, boolean isWorkingCopy)
        {
            this.document = document;
            this.isWorkingCopy = isWorkingCopy;
            this.ids = null;

            this.inclList = new ArrayList<Incl>();
            this.processList = new ArrayList<Incl>();
        }

        public Element findElementById(String id)
        {
            if (ids == null) {
                ids = new HashMap<String,IdEntry>();

                DocumentType docType =
                    DocumentTypeUtil.getDocumentType(document);
                DocumentTypeUtil.collectIds
                    (docType, document.getRootElement(), ids);
            }

            IdEntry idEntry = ids.get(id);
            if (idEntry == null) return null;

            // When several elements share an id, the first one is returned.
            return idEntry.elements[0];
        }
    }

    /**
     * Caps the fixed-point loop in process(). Remaining work is then reported as
     * XI.notFullyProcessed.
     */
    private static final int MAX_ITERATIONS = 100;

    public final XInclusionScheme[] xInclusionSchemes;
    private Console console;
    private List<LoadError> loadErrors;
    private List<LoadError> loadWarnings;

    private boolean updating;

    private HashMap<URL, Doc> urlToDoc;

    // docList[0..processedDocCount[ = the documents to be processed.
    // Other documents (at processedDocCount and above) are loaded
    // during processing.
    private ArrayList<Doc> docList;
    private int processedDocCount;

    /**
     * Not reset between calls, so ids keep growing across process and update on the same instance.
     */
    private int inclCounter;

    private SpaceNormalizer spaceNormalizer;

    // -----------------------------------------------------------------------

    // Reused by collectIncludes...
    private Node[] directive = new Node[2];
    private XInclusion[] detected = new XInclusion[1];

    // Detect all inclusions contained in tree and add them to
    // doc.processList.
    private boolean collectIncludes(
        InclType inclType, int[] inclId, Tree tree, Doc doc)
    {
        Node begin = tree.getFirstChild();

        if (begin == null) {
            return true;
        }

        Node end = tree.getLastChild();
        return collectIncludes(inclType, inclId, begin, end, doc);
    }

    /**
     * Scans siblings begin..end inclusive. Returns false only when an inclusion loop is found. The
     * caller must then undo its substitution.
     */
    private boolean collectIncludes(
        InclType inclType, int[] inclId, Node begin, Node end, Doc doc)
    {
        Node next;
        for (Node n = begin; n != null; n = next) {
            next = nextSibling(n, end);
            directive[0] = null;
            boolean recurse = true;

            switch (n.getType()) {
            case ELEMENT:
                // A scheme may widen directive[1] to a later sibling so that one directive spans
                // several nodes.
                directive[0] = directive[1] = n;
                break;
            case PROCESSING_INSTRUCTION:
                // Cannot contain any element...
                directive[0] = directive[1] = n;
                recurse = false;
                break;
            default:
                break;
            }

            if (directive[0] == null) {
                // Not an element or a processing instruction: skip.
                continue;
            }

            XInclusion xInc = null;
            String error = null;

            // The first scheme that returns true wins, and it may leave detected[0] null, which
            // means "not an inclusion, do not recurse". A parse failure stops the search and is
            // reported below.
            for (int i = 0; i < xInclusionSchemes.length; ++i) {
                try {
                    detected[0] = null;

                    boolean stop = xInclusionSchemes[i].detectXInclusion
                        (directive, recurse, detected);

                    if (stop) {
                        xInc = detected[0];
                        detected[0] = null;
                        if (xInc == null) {
                            recurse = false;
                        }
                        break;
                    }
                } catch (InclusionException e) {
                    // Erroneous inclusion directive.
                    error = Msg.msg
                        ("XI.cannotParseDirective", ThrowableUtil.reason(e));
                    break;
                }
            }

            if (xInc != null || error != null) {
                if (error != null) {
                    addError(directive[0], error);
                    continue;
                }

                int count = 0;
                boolean found = false;

                // Checks that directive[1] is reachable from directive[0] within end. A scheme
                // that returns an earlier node or a node outside the range is rejected.
                for (Node x = directive[0]; x != null; x = nextSibling(x, end)) {
                    ++count;

                    if (x == directive[1]) {
                        found = true;
                        break;
                    }
                }

                if (count == 0 || !found) {
                    addError(directive[0], Msg.msg("XI.inconsistentDetectedDirective"));
                    continue;
                }

                int[] id = newInclId(inclId, directive[0]);

                if (id == null) {
                    // Inclusion of a subtree within itself...
                    return false;
                }

                Node[] replaced = new Node[count];

                replaced[0] = directive[0];

                for (int i = 1; i < count; ++i) {
                    replaced[i] = nextSibling(replaced[i-1], end);
                }

                Incl incl = new Incl(inclType, id, xInc, replaced);
                doc.processList.add(incl);

                // Continue after the nodes of the detected directive.
                next = nextSibling(directive[1], end);

            } // end if found
            else if (recurse) {
                if (!collectIncludes
                    (inclType, inclId, (Element) directive[0], doc)) {
                    return false;
                }
            }
        } // end for n

        return true;
    }

    private static Node nextSibling(Node n, Node end)
    {
        return (n == end) ? null : n.getNextSibling();
    }

    private static final Name INCL_ID_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "inclId");

    private static final Name[] PROCESS_PROPERTIES =
    {
        INCL_ID_PROPERTY
    };

    private static final Name[] INCLUSION_PROPERTIES =
    {
        Constants.INCLUSION_PROPERTY,
        Constants.READ_ONLY_PROPERTY,
    };

    /**
     * The id is stored as a node property, so re-detecting the same directive through nested
     * content gives the same id. Loop example: with path {3,7}, a directive whose id is 3 returns
     * null.
     */
    private int[] newInclId(int[] inclId, Node n)
    {
        int id;
        Integer x = (Integer) n.getProperty(INCL_ID_PROPERTY);

        if (x == null) {
            id = inclCounter++;
            n.putProperty(INCL_ID_PROPERTY, id);
        } else {
            id = x.intValue();

            if (inclId != null) {
                // Inclusion of a subtree within itself...
                for (int i = inclId.length-1; i >= 0; --i) {
                    if (inclId[i] == id) {
                        return null;
                    }
                }
            }
        }

        if (inclId == null) {
            return new int[] {id};
        }

        int[] newId = new int[inclId.length+1];
        System.arraycopy(inclId, 0, newId, 0, inclId.length);
        newId[inclId.length] = id;

        return newId;
    }

    // -----------------------------------------------------------------------

    private void addError(Node node, String msg)
    {
        if (loadErrors != null) {
            loadErrors.add
                (new LoadErrorImpl(LoadError.Type.INCLUSION, node, msg));
        }
    }

    // -----------------------------------------------------------------------
    // update(Document[])
    // -----------------------------------------------------------------------

    private void collectUpdates(Element parent, Doc doc)
    {
        Node n2;
        for (Node n1 = parent.getFirstChild(); n1 != null; n1 = n2) {
            n2 = n1.getNextSibling();
            Inclusion inclusion = n1.getInclusion();

            if (inclusion != null) {
                int count = 0;
                // Reset so that, if the run of same-Inclusion nodes reaches the last child, the
                // outer loop stops.
                n2 = null;

                for (Node n = n1; n != null; n = n.getNextSibling()) {
                    if (n.getInclusion() != inclusion) {
                        n2 = n;
                        break;
                    }

                    ++count;
                }

                if (inclusion instanceof XInclusion) {
                    XInclusion xInc = (XInclusion) inclusion;

                    if (xInc.isMarkedForUpdate()) {
                        // The mark is cleared even when no configured scheme handles this
                        // inclusion.
                        xInc.setMarkedForUpdate(false);

                        if (isProcessedXInclusion(xInc)) {
                            // Schedule the update of these included nodes.

                            Node[] replaced = new Node[count];

                            replaced[0] = n1;

                            for (int i = 1; i < count; ++i) {
                                replaced[i] = replaced[i-1].getNextSibling();
                            }

                            Incl incl = new Incl
                                (InclType.UPDATED, new int[] {inclCounter++}, xInc, replaced);

                            doc.processList.add(incl);
                        }
                    }
                }
            } else {
                if (n1.getType() == Node.Type.ELEMENT) {
                    collectUpdates((Element) n1, doc);
                }
            }
        }
    }

    private boolean isProcessedXInclusion(XInclusion xInc)
    {
        String schemeName = xInc.getSchemeName();

        for (int i = 0, len = xInclusionSchemes.length; i < len; ++i) {
            if (xInclusionSchemes[i].getSchemeName().equals(schemeName)) {
                return true;
            }
        }

        return false;
    }

    // -----------------------------------------------------------------------

    private void process()
    {
        long t1 = System.currentTimeMillis();

        boolean lastIteration = false;
        int iteration;

        // Each pass first processes the given documents, then any documents loaded during earlier
        // passes. Loading new documents counts as progress. After a pass with no progress, one
        // last pass runs in which deferred failures get reported.
        for (iteration = 0; iteration < MAX_ITERATIONS; ++iteration) {
            debug(Msg.msg("XI.iteration", iteration));

            int count = processedDocCount;
            int len = docList.size();
            int processed = 0;

            // Process the documents given to us.
            for (int i = 0; i < processedDocCount; ++i) {
                Doc doc = docList.get(i);

                if (doc.processList.size() > 0) {
                    debug(Msg.msg("XI.processingDoc",
                                  doc.document.getSourceURL(), doc.processList.size()));

                    if (process(doc, lastIteration)) {
                        ++processed;
                    }

                    debug(Msg.msg("XI.docProcessed",
                                  doc.document.getSourceURL(), doc.processList.size()));
                }

                if (doc.processList.size() == 0) {
                    // Processed.
                    --count;
                }
            }

            // Documents loaded during processing may still have pending work. They are left as
            // they are, since only the given documents are modified.
            if (count == 0) {
                // All the documents given to us have been processed.
                break;
            }

            // Process the documents loaded so far during processing.
            int newLen = docList.size();

            for (int i = processedDocCount; i < newLen; ++i) {
                Doc doc = docList.get(i);

                if (doc.processList.size() > 0) {
                    debug(Msg.msg("XI.processingDoc",
                                  doc.document.getSourceURL(), doc.processList.size()));

                    if (process(doc, lastIteration)) {
                        ++processed;
                    }

                    debug(Msg.msg("XI.docProcessed",
                                  doc.document.getSourceURL(), doc.processList.size()));
                }
            }

            if (lastIteration) {
                break;
            }

            if (docList.size() > len) {
                // More documents were loaded: allow for another iteration...
                ++processed;
            }

            if (processed == 0) {
                lastIteration = true;
            }
        }

        for (int i = 0; i < processedDocCount; ++i) {
            Doc d = docList.get(i);
            Document doc = d.document;

            // Removes the temporary inclId marks from the given documents only.
            doc.removeProperties(PROCESS_PROPERTIES, true);

            if (d.processList.size() > 0) {
                addError(doc, Msg.msg("XI.notFullyProcessed", (1+iteration)));
            }
        }

        long t2 = System.currentTimeMillis();
        debug(Msg.msg("XI.allDocsProcessed", (1+iteration), (t2-t1)));
    }

    // process every Incl found in d.processList and clear this array.
    private boolean process(Doc d, boolean lastIteration)
    {
        // The list is copied and cleared first, because collectIncludes and deferred failures add
        // entries to d.processList during this call.
        int len = d.processList.size();
        Incl[] inclList = new Incl[len];
        d.processList.toArray(inclList);
        d.processList.clear();

        int success = inclList.length;
        int deferred = 0;

        for (Incl incl : inclList) {
            Node[] replaced = incl.replacedNodes;
            boolean updated = (incl.type == InclType.UPDATED);

            if (updated && incl.directiveNodes != null) {
                replaced = incl.directiveNodes;
            }

            Node[] replacement;

            try {
                replacement = incl.xInclusion.include
                    (replaced[0], replaced[replaced.length-1], updated, this);

                if (replacement != null && replacement.length > 0) {
                    // Each node of replacement[] must have a source URL.
                    for (Node n : replacement) {
                        if (n.getProperty(Constants.SOURCE_URL_PROPERTY) == null) {
                            addProcessError(incl, Msg.msg("XI.missingSourceURL"));

                            replacement = null;
                            break;
                        }
                    }

                    // A directive with no parent element stands at document level, so its
                    // replacement must be exactly one element plus only whitespace text.
                    if (replacement != null &&
                        replaced[0].getParentElement() == null &&
                        !isRootReplacement(replacement)) {
                        addProcessError(incl, Msg.msg("XI.notAReplacementForRoot"));

                        replacement = null;
                    }
                } else {
                    addProcessError(incl, Msg.msg("XI.noReplacementNodes"));

                    replacement = null;
                }
            } catch (InclusionException e) {
                // Retried at next iteration; reported only at the last one.
                if (lastIteration) {
                    addProcessError(incl, Msg.msg
                        ("XI.cannotFetchIncludedNodes", ThrowableUtil.reason(e)));
                }

                d.processList.add(incl);
                --success;
                ++deferred;
                replacement = null;
            }

            if (replacement != null) {
                // Remove any inclusion properties which were set on
                // replacement[] by someone else than us...

                for (Node n : replacement) {
                    // Only the nodes' own properties are cleared here, presumably recursively
                    // given the true flag. The outer marks are applied after nested collection.
                    n.removeProperties(INCLUSION_PROPERTIES, true);

                    // Move declared prefixes to the prefix preferences of
                    // the document when possible.

                    PrefixEntry[] declaredPrefixes = (PrefixEntry[])
                        n.removeProperty(Constants.DECLARED_PREFIXES_PROPERTY);

                    if (declaredPrefixes != null &&
                        !addPrefixPreferences(d.document, declaredPrefixes)) {
                        n.putProperty
                            (Constants.DECLARED_PREFIXES_PROPERTY, declaredPrefixes);
                    }
                }
            }

            incl.replacementNodes = replacement;
        } // end for all Incl's found in d.

        for (Incl incl : inclList) {
            Node[] replacement = incl.replacementNodes;

            if (replacement == null) {
                continue;
            }

            incl.replacementNodes = null;

            Node[] replaced = incl.replacedNodes;

            if (incl.type == InclType.UPDATED && incl.directiveNodes != null) {
                replaced = incl.directiveNodes;
            }

            // Keeps any outer Inclusion of the directive on the new nodes, so nesting inside other
            // inclusions is preserved.
            substituteNodes(replaced, replacement); // i.e. replaced -> replacement.

            int queued = d.processList.size();

            if (!collectIncludes
                (InclType.NESTED, incl.id,
                 replacement[0], replacement[replacement.length-1], d)) {
                // Inclusion loop: the directive is put back and the nested Incls already queued
                // are dropped from processList.
                d.processList.subList(queued, d.processList.size()).clear();
                replaceNodes(replacement, replaced); // i.e. replacement -> replaced.

                addProcessError(incl, Msg.msg("XI.inclusionLoop"));
            } else {
                // getElementById lookup table for this document is now obsolete.

                d.ids = null;

                // Nested inclusions are flattened into their top-level inclusion and are not
                // recorded separately.
                if (incl.type != InclType.NESTED) {
                    d.inclList.add(incl); // processed.
                    setInclusionProperties(replacement, incl.xInclusion);
                }
            }
        }

        // True when any Incl succeeded or any new nested work was queued. Deferred retries alone
        // do not count as progress.
        return (d.processList.size() - deferred != 0 || success != 0);
    }

    private void addProcessError(Incl incl, String msg)
    {
        Node err = incl.replacedNodes[0];

        // For UPDATED, the original included nodes are put back and the error is attached to their
        // parent.
        if (incl.type == InclType.UPDATED) {
            if (incl.directiveNodes != null) {
                replaceNodes(incl.directiveNodes, incl.replacedNodes);
            }

            err = err.getParent();
        }

        if (loadErrors != null) {
            loadErrors.add
                (new LoadErrorImpl(LoadError.Type.INCLUSION, err, msg));
        }
    }

    private static boolean isRootReplacement(Node[] replacement)
    {
        int e = 0;

        for (Node n : replacement) {
            switch (n.getType()) {
            case ELEMENT:
                ++e;
                break;
            case TEXT:
                if (!((Text)n).isXMLSpace()) {
                    return false;
                }
                break;
            default:
                break;
            }
        }

        return (e == 1);
    }

    private boolean addPrefixPreferences(Document doc, PrefixEntry[] declaredPrefixes)
    {
        Object prefPrefMap = doc.getProperty
            (Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

        if (prefPrefMap == null || !(prefPrefMap instanceof PrefixPreferences)) {
            // Could not add the declared prefixes to the document: the
            // caller keeps them on the node.

            debug(Msg.msg("XI.cannotAddPrefixPrefs",
                          PrefixEntry.toString(declaredPrefixes), doc.getSourceURL()));
            return false;
        }

        ((PrefixPreferences) prefPrefMap).add(declaredPrefixes, false);

        return true;
    }

    private static void substituteNodes(Node[] replaced, Node[] replacement)
    {
        Inclusion inclusion = replaced[0].getInclusion();

        replaceNodes(replaced, replacement);

        if (inclusion != null) {
            setInclusionProperties(replacement, inclusion);
        }
    }

    private static void setInclusionProperties(Node[] replacement, Inclusion inclusion)
    {
        for (int i = 0; i < replacement.length; ++i) {
            Node n = replacement[i];

            n.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
            n.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        }
    }

    // -----------------------------------------------------------------------
    // Implementation of XInclusionContext.
    // -----------------------------------------------------------------------

    /**
     * Returns the Document located at specified URL. The Document is
     * loaded and cached the first time it is requested.
     *
     * @see LoadDocument
     *
     * @param url the URL of the Document to retrieve.
     * @return the Document located at specified URL.
     * @exception InclusionException if something goes wrong.
     */
    @Override
    public Document getDocument(URL url)
        throws InclusionException
    {
        Doc d = urlToDoc.get(url);

        if (d == null) {
            long t1 = System.currentTimeMillis();
            String srcURL = URLUtil.toLabel(url);
            verbose(Msg.msg("XI.cachingDocument", srcURL));

            Document doc;

            try {
                // Cache key is the exact URL object passed in, so different spellings of one
                // resource load it twice.
                doc = LoadDocument.load
                    (url, 5122,
                     null, null, null);
            } catch (SAXParseException e) {
                throw new InclusionException(DocumentLoader.format(e));
            } catch (Exception e) {
                throw new InclusionException(ThrowableUtil.reason(e));
            }

            // If the loaded document has no specific document type, use the
            // document type of the first document being processed.

            DocumentType docType = (DocumentType) doc.getProperty
                (Constants.DOCUMENT_TYPE_PROPERTY);

            if (docType == null ||
                docType instanceof AnyDocumentType) {
                // docList[0] is always a given document, because getDocument is only reached from
                // process().
                docType = (DocumentType) docList.get(0).document.
                    getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

                if (docType == null ||
                    docType instanceof AnyDocumentType) {

                    docType = AnyDocumentType.INSTANCE;
                }
            }

            doc.putProperty(Constants.DOCUMENT_TYPE_PROPERTY, docType);

            d = new Doc(doc, true);
            urlToDoc.put(url, d);
            docList.add(d);

            long t2 = System.currentTimeMillis();
            verbose(Msg.msg("XI.documentCached", srcURL, (t2-t1)));

            // Collect the inclusions found in the loaded document.
            collectIncludes(InclType.INCLUDED, null, doc.getRootElement(), d);
        }

        return d.document;
    }

    private void verbose(String msg)
    {
        if (console != null) {
            console.showMessage("XIncluder: " + msg, Console.MessageType.VERBOSE);
        }
    }

    private void debug(String msg)
    {
        if (console != null) {
            console.showMessage("XIncluder: " + msg, Console.MessageType.DEBUG);
        }
    }

    /**
     * Returns the Element with specified identifier from given Document.
     *
     * @param doc the XML document
     * @param id the identifier
     * @return the Element with specified identifier or null if not found
     */
    @Override
    public Element findElementById(Document doc, String id)
    {
        URL docURL = doc.getSourceURL();

        if (docURL == null) {
            return null;
        }

        // Only documents known to this run are searched. Any other document gives null.
        Doc d = urlToDoc.get(docURL);

        if (d == null) {
            return null;
        }

        return d.findElementById(id);
    }
}
