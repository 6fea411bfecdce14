/*
 * Answers key lookups by building, on first use per document, an index from key name to key value
 * to nodes and caching it in docToMap. getKeyedNodes finds the context's document, indexes it with
 * indexDocument if it is not cached, then returns an iterator over the nodes stored for the given
 * name and value. Indexing applies every KeySpec to the document node, to its element, comment and
 * processing-instruction children, and through doIndexDocument to every attribute and child below
 * the root element. applyKeySpec evaluates the use expression and addKeyedNode records the node
 * under each resulting value. Both outer maps compare keys by reference.
 */
package com.obdelio.xml.schematron;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ArrayNodeIterator;
import com.obdelio.xml.xpath.Converter;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xml.xpath.Variant;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

final class KeyedNodes
{
    // -------------------------------------------------------------------------
    // Fields and constructors
    // -------------------------------------------------------------------------

    public KeyedNodes(KeySpec[] keySpecs)
    {
        this.keySpecs = keySpecs;
        // Identity hashing: two equal but distinct Document or Name objects get separate entries.
        this.docToMap = new IdentityHashMap<Document, IdentityHashMap<Name, HashMap<String, XNode[]>>>(3);
    }

    private KeySpec[] keySpecs;

    // Maps every indexed Document to an IdentityHashMap mapping Name of key
    // to an another HashMap which maps key value to XNode[]. 
    private IdentityHashMap<Document,IdentityHashMap<Name,HashMap<String,XNode[]>>> docToMap;

    // -------------------------------------------------------------------------
    // Keyed nodes
    // -------------------------------------------------------------------------

    public NodeIterator getKeyedNodes(Name keyName, String value,
                                      XNode context, ExprContext extra)
        throws EvalException
    {
        // A null document yields an empty result rather than an index.
        Document doc = (Document) context.document();

        if (doc == null) {
            return NullNodeIterator.INSTANCE;
        }        

        // Is this Document known to this KeyedNodes instance?
        IdentityHashMap<Name,HashMap<String,XNode[]>> keyToMap = docToMap.get(doc);

        if (keyToMap == null) {
            // Nope! Index (all nodes inside) this Document.

            keyToMap = new IdentityHashMap<Name,HashMap<String,XNode[]>>();
            // The index is stored only after it is fully built, so if indexing throws, nothing is
            // cached and the next lookup indexes the document again.
            indexDocument(doc, extra, keyToMap);

            docToMap.put(doc, keyToMap);
        }

        // Found only when keyName is the same Name object used by a KeySpec, since this map
        // compares by identity; an unknown key name gives an empty result.
        HashMap<String,XNode[]> valueToNodes = (keyToMap.get(keyName));

        if (valueToNodes == null) {
            return NullNodeIterator.INSTANCE;
        }

        XNode[] nodes = valueToNodes.get(value);
        if (nodes == null) {
            // No node with this key value.
            return NullNodeIterator.INSTANCE;
        }

        // One node is wrapped in a SingleNodeIterator, longer arrays in an ArrayNodeIterator in
        // the order they were recorded.
        if (nodes.length == 1) {
            return new SingleNodeIterator(nodes[0]);
        }
        
        return new ArrayNodeIterator(nodes);
    }

    private void indexDocument(Document doc, ExprContext extra,
                               IdentityHashMap<Name,HashMap<String,XNode[]>> keyToMap)
        throws EvalException
    {
        // First, apply every key spec to the Document itself.

        for (int k = 0; k < keySpecs.length; ++k) {
            applyKeySpec(keySpecs[k], doc, extra, keyToMap);
        }

        // Second, walk each child of the Document. In this case, applies every
        // key spec to the root element (the only element child of a Document)
        // and recursively applies every key spec to every accessible node of
        // the Document.

        for (Node child = doc.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            boolean ok = false;
            boolean isElement = false;

            // ELEMENT falls through into the comment case, so elements set both flags while
            // comments and processing instructions set only ok; every other top-level node type is
            // skipped.
            switch (child.getType()) {
            case ELEMENT :
                isElement = true;
            case COMMENT :
            case PROCESSING_INSTRUCTION :
                ok = true;
                break;
            default :
                ok = false;
                break;
            }

            if (!ok) {
                continue;
            }

            for (int k = 0; k < keySpecs.length; ++k) {
                applyKeySpec(keySpecs[k], child, extra, keyToMap);
            }

            if (isElement) {
                // Only the element is walked recursively; top-level comments and processing
                // instructions get the key specs but no descent.
                doIndexDocument((Element) child, extra, keyToMap);
            }
        }
    }

    private void doIndexDocument(Element elem, ExprContext extra,
                                 IdentityHashMap<Name,HashMap<String,XNode[]>> keyToMap)
        throws EvalException
    {
        // Attributes of an element are tried before its children, and unlike at document level
        // every child type is tried, including text.
        for (Iterator<Attribute> i = elem.getAttributes(); i.hasNext(); ) {
            Attribute attr = i.next();

            for (int k = 0; k < keySpecs.length; ++k) {
                applyKeySpec(keySpecs[k], attr, extra, keyToMap);
            }
        }

        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            for (int k = 0; k < keySpecs.length; ++k) {
                applyKeySpec(keySpecs[k], child, extra, keyToMap);
            }

            if (child instanceof Element) {
                doIndexDocument((Element) child, extra, keyToMap);
            }
        }
    }

    private void applyKeySpec(KeySpec keySpec, XNode context, ExprContext extra,
                              IdentityHashMap<Name,HashMap<String,XNode[]>> keyToMap)
        throws EvalException
    {
        // The pattern is tested against the node in the tree, before any copy is made.
        if (!keySpec.matchPattern.matches(context, extra)) {
            return;
        }

        // Matching attributes are indexed as copies.
        if (context instanceof Attribute) {
            // From here on the copy, not the tree attribute, is what the use expression sees and
            // what gets stored.
            context = context.deepCopy();
        }        

        // Other ExprContext types are left untouched; a ValidateExprContext resolves relative URLs
        // against the key's own URL.
        if (extra instanceof ValidateExprContext) {
            ValidateExprContext vextra = ((ValidateExprContext) extra);
            vextra.defaultBaseURL = keySpec.specURL;
        }         

        Variant value = keySpec.useExpr.eval(context, extra);

        // For a node-set each selected node's string value is a separate key value, so one node
        // may be indexed under several values, and an empty node-set indexes it under none.
        if (value.isNodeSet()) {
            NodeIterator en = value.convertToNodeSet();

            XNode node;
            while ((node = en.next()) != null) {
                String nodeValue = Converter.toString(node);
                addKeyedNode(context, keySpec.keyName, nodeValue, keyToMap);
            }
            return;
        }

        // Any other result is indexed under its single string form.
        String str = value.convertToString();
        addKeyedNode(context, keySpec.keyName, str, keyToMap);
    }    
    
    private static void addKeyedNode(XNode node, Name keyName, String value,
                                     IdentityHashMap<Name,HashMap<String,XNode[]>> keyToMap)
    {
        HashMap<String,XNode[]> valueToNodes = keyToMap.get(keyName);

        if (valueToNodes == null) {
            valueToNodes = new HashMap<String,XNode[]>();
            keyToMap.put(keyName, valueToNodes);
        }        

        XNode[] nodes = null;

        // Arrays are replaced, never grown in place: prev [a, b] plus node c stores a new [a, b,
        // c]; if c equals a or b, nothing is stored.
        XNode[] prev = valueToNodes.get(value);        
        if (prev != null) {
            // A node equal to one already recorded is not added again.
            boolean found = false;
            for (int i = 0, len = prev.length; i < len; i++) {
                // The duplicate test uses equals, so what counts as the same node depends on
                // XNode's equality.
                if (prev[i].equals(node)) {
                    found = true;
                    break;
                }
            }            
            if (!found) {                
                nodes = new XNode[prev.length + 1];
                System.arraycopy(prev, 0, nodes, 0, prev.length);
                nodes[prev.length] = node;
            }
        }
        else {
            nodes = new XNode[] { node };
        }

        if (nodes != null) {
            valueToNodes.put(value, nodes);
        }
    }
}
