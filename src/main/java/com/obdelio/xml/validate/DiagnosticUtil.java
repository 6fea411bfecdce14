package com.obdelio.xml.validate;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utilities related to the {@linkplain Diagnostic diagnostics} returned by
 * {@link DocumentType#checkDocument(Document)}.
 * <p>
 * {@link #hasSevereValidityErrors(Diagnostic[]) hasSevereValidityErrors}
 * tells if a set of diagnostics means that the checked document is to be
 * considered as invalid.
**/
public final class DiagnosticUtil
{
    private DiagnosticUtil() {}

    /**
     * Get the maximum diagnostic severity in given array.
    **/
    public static Diagnostic.Severity getDiagnosticSeverity(Diagnostic[] diagnostics)
    {
        // Starts at NONE so that a null or empty array yields NONE; a later diagnostic replaces
        // the current maximum only when its importance is strictly greater, so the first of
        // equally important ones wins.
        Diagnostic.Severity severity = Diagnostic.Severity.NONE;
        if (diagnostics != null) {
            for (Diagnostic d : diagnostics) {
                Diagnostic.Severity s = d.getDiagnosticSeverity();
                if (s.getImportance() > severity.getImportance()) {
                    severity = s;
                }
            }
        }

        return severity;
    }

    /**
     * Tells if there are some diagnostics whose severity is at least
     * INVALID_DATA.
    **/
    public static boolean hasSevereValidityErrors(Diagnostic[] diagnostics)
    {
        // Relies on the enum declaration order of Severity, not on getImportance, so INVALID_DATA
        // and every constant declared after it count as severe.
        return getDiagnosticSeverity(diagnostics).compareTo(Diagnostic.Severity.INVALID_DATA) >= 0;
    }

    /**
     * Tells if the document can be checked for conformity to an
     * {@linkplain DocumentTypeUtil#isActualDocumentType(DocumentType)
     * actual document type}.
    **/
    public static boolean canCheckDocument(Document document)
    {
        DocumentType dt = (DocumentType)document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

        // Same test as DocumentTypeUtil.isActualDocumentType: a missing document type or an
        // AnyDocumentType means there is nothing to check against.
        if (dt != null && !(dt instanceof AnyDocumentType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check document for conformity to its
     * {@linkplain DocumentTypeUtil#isActualDocumentType(DocumentType)
     * actual document type}.
     *
     * @return null if document doesn't have an actual
     *          {@linkplain Constants#DOCUMENT_TYPE_PROPERTY document type}.
    **/
    public static Diagnostic[] checkDocument(Document document)
    {
        return checkDocument(document, false);
    }

    /**
     * Check document for conformity to its
     * {@linkplain DocumentTypeUtil#isActualDocumentType(DocumentType)
     * actual document type}.
     * <p>
     * If filterDuplicates is true and the document has inclusions, then
     * the DUPLICATE_ID and ORIGINAL_ID diagnostics caused by the false
     * duplicate IDs found by {@link #createDuplicateIDFilter} are filtered
     * out.
     *
     * @return null if document doesn't have an actual
     *          {@linkplain Constants#DOCUMENT_TYPE_PROPERTY document type}.
     *
     * @see #checkDocument(Document)
     * @see DocumentType#checkDocument
    **/
    public static Diagnostic[] checkDocument(Document document, 
        boolean filterDuplicates)
    {
        DocumentType dt = (DocumentType)document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

        if (dt != null && !(dt instanceof AnyDocumentType)) {
            Diagnostic[] diagnostics = dt.checkDocument(document);

            // Filtering is only attempted when the XINCLUSION_SCHEMES_PROPERTY is set; the
            // caller's true is downgraded to false otherwise.
            if (filterDuplicates) {
                // Nothing to filter unless the document has inclusions.
                filterDuplicates = (document.getProperty(
                                        Constants.XINCLUSION_SCHEMES_PROPERTY) != null);
            }
            if (filterDuplicates) {
                diagnostics = filterDuplicateIDs(diagnostics);
            }

            return diagnostics;
        }

        return null;
    }

    // Used by checkDocument.
    public static Diagnostic[] filterDuplicateIDs(Diagnostic[] diagnostics)
    {
        // Find the first DUPLICATE_ID diagnostic.
        Element firstdup = null;

        for (Diagnostic d : diagnostics) {
            // Detail IDs are compared with == rather than equals, so this works only if the IDs
            // returned by getDiagnosticDetailId are the same interned literals.
            if ("DUPLICATE_ID" == d.getDiagnosticDetailId()) {
                firstdup = d.getDiagnosedElement();
                break;
            }
        }

        // No DUPLICATE_ID diagnostic at all.
        if (firstdup == null) {
            return diagnostics;
        }

        // The document is reached through the first diagnosed duplicate element, which assumes all
        // diagnostics belong to that same document.
        DuplicateIDFilter filter = createDuplicateIDFilter(firstdup.getDocument());
        if (filter == null) {
            return diagnostics;
        }

        Map<Element,String[]> falseDuplicateIDs = filter.falseDuplicateIDs;

        ArrayList<Diagnostic> list = new ArrayList<Diagnostic>();

        for (Diagnostic d : diagnostics) {
            String diagId = d.getDiagnosticDetailId();

            if (diagId != "DUPLICATE_ID" && diagId != "ORIGINAL_ID") {
                list.add(d);
            } else {
                // A DUPLICATE_ID or ORIGINAL_ID diagnostic is dropped when its element is in the
                // false duplicate map. An ORIGINAL_ID that is kept is also dropped if an equal one
                // is already in the list, so each original is reported at most once.
                if (false == falseDuplicateIDs.containsKey(
                                    d.getDiagnosedElement())
                        && (diagId != "ORIGINAL_ID" 
                                || !containsDiagnostic(list, d))) {
                    list.add(d);
                }
            }
        }

        diagnostics = new Diagnostic[list.size()];
        list.toArray(diagnostics);

        return diagnostics;
    }

    // Does list contain some diagnostic equal to diagnostic?
    // Called by filterDuplicateIDs.
    private static final boolean containsDiagnostic(ArrayList<Diagnostic> list,
        Diagnostic diagnostic)
    {
        for (Diagnostic d : list) {
            if (DiagnosticImpl.equals(d, diagnostic)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Specifies how the false duplicate IDs caused by inclusions must be
     * handled. Instance of this class is returned by
     * {@link #createDuplicateIDFilter}.
    **/
    public static final class DuplicateIDFilter
    {
        /**
         * Keyed by identity because distinct but structurally equal elements are exactly what this
         * map records. The value is {id, suffix}; the suffix is null for the one occurrence that
         * is left unrenamed.
         */
        private final IdentityHashMap<Element,String[]> falseDuplicateIDs;

        private DuplicateIDFilter(IdentityHashMap<Element,String[]> falseDuplicateIDs)
        {
            this.falseDuplicateIDs = falseDuplicateIDs;
        }

        /**
         * Filter given identifier.
         * <p>
         * If given ID is a false duplicate ID of given element, it is made
         * unique by appending a suffix to it. Otherwise it is returned as is.
         *
         * @param e element in which the ID occurs.
         * @param name name of the attribute in which the ID occurs.
         * @param id ID to filter.
         * @return filtered ID.
        **/
        public String filter(Element e, Name name, String id)
        {
            String[] ids = falseDuplicateIDs.get(e);

            // A null suffix marks the occurrence that is kept, so its ID is returned unchanged.
            if (ids != null && ids[1] != null && ids[0].equals(id)) {
                // The ID is not renamed when it is also the value of another
                // attribute of e (unless it is the value of xml:id).
                boolean rename = true;

                if (name != Name.XML_ID) {
                    for (Iterator<Attribute> i = e.getAttributes(); i.hasNext(); ) {
                        Attribute a = i.next();

                        // Attribute names are compared by reference, which assumes Name instances
                        // are interned.
                        if (a.name != name && a.value.equals(id)) {
                            rename = false;
                            break;
                        }
                    }
                }

                if (rename) {
                    // Example: an ID of " sec1 " with suffix "k3z9a" becomes "sec1.k3z9a".
                    id = id.trim() + "." + ids[1];
                }

                return id;
            } else {
                // No false duplicate ID for this element.
                return id;
            }
        }
    }

    /**
     * Analyze given document for the purpose of creating a
     * {@link DuplicateIDFilter}.
     *
     * @return null if document doesn't have an actual
     *          {@linkplain Constants#DOCUMENT_TYPE_PROPERTY document type}
     *          or if no false duplicate IDs have been found.
    **/
    public static DuplicateIDFilter createDuplicateIDFilter(Document document)
    {
        DocumentType dt = (DocumentType)document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

        if (dt == null || dt instanceof AnyDocumentType) {
            return null;
        }

        HashMap<String,IdEntry> ids = new HashMap<String,IdEntry>();
        // collectIds fills ids with one IdEntry per ID value, each holding every element that
        // carries that ID.
        dt.collectIds(document.getRootElement(), ids);

        if (ids.size() == 0) {
            return null;
        }

        IdentityHashMap<Element,String[]> falseDuplicateIDs = 
                new IdentityHashMap<Element,String[]>();
        ArrayList<Name> ancestorNames = new ArrayList<Name>();
        ArrayList<Name> otherAncestorNames = new ArrayList<Name>();

        for (IdEntry idEntry : ids.values()) {
            if (idEntry.elements.length <= 1) {
                continue; // Not a duplicate ID.
            }

            String id = idEntry.id;
            // The array is cloned because the loop below nulls out entries, and the IdEntry must
            // stay unchanged.
            Element[] elements = idEntry.elements.clone();
            int size = elements.length;
            if (size > 1) {
                // Non-included elements sort first, so an element from the main document is the
                // one kept as the reference and included copies are marked.
                Arrays.sort(elements, sortByInclusion);
            }

            int nincluded = 0;
            boolean[] in = new boolean[size];
            for (int i = 0; i < size; ++i) {
                if (elements[i].lookupInclusion() != null) {
                    in[i] = true;
                    ++nincluded;
                } else {
                    in[i] = false;
                }
            }

            if (nincluded > 0) {
                for (int i = 0; i < size; ++i) {
                    Element e = elements[i];
                    if (e == null) {
                        continue;
                    }
                    boolean ein = in[i];
                    for (int j = i + 1; j < size; ++j) {
                        Element ej = elements[j];
                        if (ej == null) {
                            continue;
                        }
                        boolean ejin = in[j];

                        // Two occurrences count as the same element only if at least one comes
                        // from an inclusion; two identical elements in the main document remain a
                        // real duplicate.
                        if ((ein || ejin)
                                && sameElement(e, ej, ancestorNames, otherAncestorNames)) {
                            // Nulling the copy means a marked element is not used again as a
                            // reference or marked twice.
                            elements[j] = null; // Our own copy of the array.

                            // The base-36 identity hash gives a short suffix that differs between
                            // distinct elements in most cases, but uniqueness is not guaranteed.
                            String suffix = Integer.toString(
                                System.identityHashCode(ej), 36);

                            falseDuplicateIDs.put(ej, new String[] { id, suffix });
                        }
                    }
                }

                // The only remaining occurrence is no longer a duplicate.
                Element ei = null;
                int nremaining = 0;

                for (int i = 0; i < size; ++i) {
                    if (elements[i] != null) {
                        ei = elements[i];
                        ++nremaining;
                    }
                }

                // When exactly one occurrence is left, it gets a null suffix so that its
                // ORIGINAL_ID diagnostic is also filtered out.
                if (nremaining == 1) {
                   falseDuplicateIDs.put(ei, new String[] { id, null });
                }
            }
        }

        if (falseDuplicateIDs.size() == 0) {
            return null;
        } else {
            return new DuplicateIDFilter(falseDuplicateIDs);
        }
    }

    private static final class SortByInclusion implements Comparator<Element>
    {
        public int compare(Element e0, Element e1) 
        {
            // A stable sort with this comparator only moves included elements after non-included
            // ones; the relative order within each group is kept.
            int i0 = (e0.lookupInclusion() == null) ? 0 : 1;
            int i1 = (e1.lookupInclusion() == null) ? 0 : 1;
            return i0 - i1;
        }
    }

    private static final SortByInclusion sortByInclusion = new SortByInclusion();

    // Called by createDuplicateIDFilter.
    private static boolean sameElement(Element e0, Element e1, 
        ArrayList<Name> an0, ArrayList<Name> an1) 
    {
        // The elements must come from the same source URL. This call also fills an0 and an1 with
        // the names of each element and its ancestors, up to the nearest ancestor that has a
        // source URL.
        if (!ObjectUtil.equals(collectAncestorNames(e0, an0),
                               collectAncestorNames(e1, an1))) {
            return false;
        }

        // Only the common prefix of the two name paths is compared, so paths of different lengths
        // can still match.
        int size = Math.min(an0.size(), an1.size());

        for (int i = 0; i < size; ++i) {
            // Both as Name's and not as String's.
            if (an0.get(i) != an1.get(i)) {
                return false;
            }
        }

        Attribute[] as0 = getAllAttributes(e0);
        Attribute[] as1 = getAllAttributes(e1);

        int natts = as0.length;
        if (natts != as1.length) {
            return false;
        }

        for (int i = 0; i < natts; ++i) {
            Attribute a0 = as0[i];
            Attribute a1 = as1[i];

            // A null value on a0 is treated as a mismatch even when a1 also has a null value.
            if (a0.name != a1.name
                    || (a0.value == null || !a0.value.equals(a1.value))) {
                return false;
            }
        }

        Node n0 = e0.getFirstChild();
        Node n1 = e1.getFirstChild();

        // Only e0's child list drives the loop, so if e1 has extra trailing children they are not
        // checked. Element children are compared by type only, not by content.
        while (n0 != null) {
            Node.Type t1 = null;

            if (n1 == null || (t1 = n1.getType()) != n0.getType()) {
                return false;
            }

            switch (t1) {
            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION:
                if (!((TextNode)n0).getText().equals(((TextNode)n1).getText())) {
                    return false;
                }
                break;
            }

            n0 = n0.getNextSibling();
            n1 = n1.getNextSibling();
        }

        return true;
    }

    // Called by sameElement above.
    private static URL collectAncestorNames(Element e, ArrayList<Name> an) 
    {
        URL url = null;

        // The list is reused by the caller and is cleared here before it is filled.
        an.clear();
        for (Element ancestor = e; ancestor != null; ancestor = ancestor.getParentElement()) {
            an.add(ancestor.getName());
            // The walk stops at the first ancestor that has its own source URL, which is typically
            // the root of an inclusion.
            url = (URL)ancestor.getProperty(Constants.SOURCE_URL_PROPERTY);
            
            if (url != null) {
                return url;
            }
        }

        Document document = e.getDocument();

        url = (URL)document.getProperty(Constants.SOURCE_URL_PROPERTY);

        return url;
    }

    // Called by sameElement above.
    private static Attribute[] getAllAttributes(Element e)
    {
        Attribute[] als;

        int natts = e.getAttributeCount();
        if (natts == 0) {
            als = Attribute.EMPTY_LIST;
        } else {
            als = new Attribute[natts];
            int i = 0;

            for (Iterator<Attribute> k = e.getAttributes(false);
                                    k.hasNext();) {
                Attribute a = k.next();
                Name name = a.name;

                // Transclusion, xml:base and lang attributes are left out because inclusion may
                // add or change them on copies.
                if (name.namespace != Namespace.DOCBOOK_TRANSCLUSION
                        && (name != Name.XML_BASE && name != Name.XML_LANG
                            && name != Name.LANG)) {
                    // The attribute is copied, presumably so that sorting and later comparison do
                    // not touch the document's own attribute objects.
                    als[i++] = a.copy();
                }
            }

            if (i != als.length) {
                als = ArrayUtil.trimToSize(als, i);
            }

            if (i > 1) {
                // Sorting by name makes the comparison in sameElement independent of the order in
                // which attributes are declared.
                Arrays.sort(als, Attribute.COMPARE_BY_NAME);
            }
        }

        return als;
    }
}
