/*
 * Validates a document against one main SubDocumentType plus auxiliary SubDocumentTypes, each aux
 * type bound by position to a namespace. Any element whose namespace matches an aux namespace,
 * together with its unbroken chain of same-namespace ancestors, forms a validation root handled by
 * that aux type; everything else belongs to the main type. doGetValidationRoot finds the root for
 * one element and leaves the chosen type in the subDocumentType field. collectValidationRoots
 * fills the reusable validationRoots list, which each public operation reads and then clears.
 * Since both fields are shared per-instance scratch state, one operation must finish before
 * another starts on the same object.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * See {@linkplain DocumentType}.
 */
public final class MultiDocumentType implements DocumentType {
    /**
     * Chosen for the top-level element and for any element outside every aux namespace; it also
     * supplies the schema kind, target namespaces and root element names.
     */
    public final SubDocumentType mainDocumentType;

    /**
     * Parallel to auxNamespaces: an element whose namespace is auxNamespaces[i] is handled by
     * auxDocumentTypes[i].
     */
    public final SubDocumentType[] auxDocumentTypes;

    public final Namespace[] auxNamespaces;

    /**
     * Union of the main and aux schema URLs in first-seen order, or null when there are none.
     */
    public final URL[] schemaURLs;

    public final PrefixEntry[] schemaDeclaredPrefixes;

    private boolean checkIDs; // false = do not check IDs

    /**
     * Output slot of doGetValidationRoot: callers must read it right after that call, before
     * anything else calls it again.
     */
    private SubDocumentType subDocumentType;

    /**
     * Reused by every public operation that visits several roots and cleared at the end of each,
     * so stale roots never reach the next call.
     */
    private ValidationRoots validationRoots;

    /**
     * Pairs a validation root element with the sub-doctype that handles it; the fields are mutable
     * so ValidationRoots can reuse instances instead of allocating new ones.
     */
    public static final class ValidationRoot {
	public Element validationRoot;
	public SubDocumentType subDocumentType;

	public ValidationRoot(Element root, SubDocumentType doctype) {
	    validationRoot = root;
	    subDocumentType = doctype;
	}
    }

    public MultiDocumentType(SubDocumentType mainDocumentType,
	SubDocumentType[] auxDocumentTypes, Namespace[] auxNamespaces) {

	checkIDs = false;

	subDocumentType = null;
	validationRoots = new ValidationRoots();

	this.mainDocumentType = mainDocumentType;
	this.auxDocumentTypes = auxDocumentTypes;
	this.auxNamespaces = auxNamespaces;

	// The main type's URLs and prefixes are copied as they are, while each aux entry is added only
	// if an equal entry is not already in the list; for main {A} and aux {A, B}, the result is {A,
	// B}.
	ArrayList urls = new ArrayList();
	ArrayList prefixes = new ArrayList();

	URL[] schemaURLs = mainDocumentType.getSchemaURLs();
	if (schemaURLs != null) {
	    for (int i = 0; i < schemaURLs.length; ++i) {
		urls.add(schemaURLs[i]);
	    }
	}

	PrefixEntry[] schemaDeclaredPrefixes =
	    mainDocumentType.getSchemaDeclaredPrefixes();
	if (schemaDeclaredPrefixes != null) {
	    for (int i = 0; i < schemaDeclaredPrefixes.length; ++i) {
		prefixes.add(schemaDeclaredPrefixes[i]);
	    }
	}

	for (int i = 0; i < auxDocumentTypes.length; ++i) {
	    SubDocumentType doctype = auxDocumentTypes[i];

	    schemaURLs = doctype.getSchemaURLs();
	    if (schemaURLs != null) {
		for (int j = 0; j < schemaURLs.length; ++j) {
		    URL url = schemaURLs[j];
		    if (!urls.contains(url)) {
			urls.add(url);
		    }
		}
	    }

	    schemaDeclaredPrefixes = doctype.getSchemaDeclaredPrefixes();
	    if (schemaDeclaredPrefixes != null) {
		for (int j = 0; j < schemaDeclaredPrefixes.length; ++j) {
		    PrefixEntry e = schemaDeclaredPrefixes[j];
		    if (!prefixes.contains(e)) {
			prefixes.add(e);
		    }
		}
	    }
	}

	// An empty merge becomes null rather than a zero-length array.
	int n = urls.size();
	if (n == 0) {
	    this.schemaURLs = null;
	} else {
	    this.schemaURLs = new URL[n];
	    urls.toArray(this.schemaURLs);
	}

	n = prefixes.size();
	if (n == 0) {
	    this.schemaDeclaredPrefixes = null;
	} else {
	    this.schemaDeclaredPrefixes = new PrefixEntry[n];
	    prefixes.toArray(this.schemaDeclaredPrefixes);
	}
    }

    /**
     * Specifies whether this MultiDocumentType should verify that all
     * ID types defined in the sub-schemas are actually distinct (are
     * defined once and only once in the entire document).
     */
    public void setCheckIDs(boolean yesno) {
	checkIDs = yesno;
    }

    /**
     * Returns true if this MultiDocumentType should verify that all
     * ID types defined in the sub-schemas are actually distinct (are
     * defined once and only once in the entire document).
     */
    public boolean getCheckIDs() {
	return checkIDs;
    }

    /**
     * Unlike the pooled ValidationRoots entries, this returns a fresh object, so the caller may
     * keep it.
     */
    public ValidationRoot getValidationRoot(Element element) {
	element = doGetValidationRoot(element);
	return new ValidationRoot(element, subDocumentType);
    }

    public boolean equals(Object o) {
	if (o == null || !(o instanceof MultiDocumentType)) {
	    return false;
	}

	MultiDocumentType that = (MultiDocumentType) o;

	// Sub-doctypes and namespaces are compared by identity, and positions must match, so the same
	// aux types given in a different order are not equal.
	if (this.mainDocumentType != that.mainDocumentType) {
	    return false;
	}

	int n = this.auxDocumentTypes.length;
	if (n != that.auxDocumentTypes.length) {
	    return false;
	}

	for (int i = 0; i < n; ++i) {
	    if (this.auxDocumentTypes[i] != that.auxDocumentTypes[i] ||
		this.auxNamespaces[i] != that.auxNamespaces[i]) {
		return false;
	    }
	}

	return true;
    }

    public int hashCode() {
	// Uses only the main type's identity; objects that are equal share it, so this agrees with
	// equals.
	return System.identityHashCode(mainDocumentType);
    }

    // ---

    public SchemaKind getSchemaKind() {
	return mainDocumentType.getSchemaKind();
    }

    public Namespace[] getTargetNamespaces() {
	return mainDocumentType.getTargetNamespaces();
    }

    public URL[] getSchemaURLs() {
	return schemaURLs;
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes() {
	return schemaDeclaredPrefixes;
    }

    public Diagnostic[] checkDocument(Document doc) {
	Diagnostic[] results = null;

	// For the root element doGetValidationRoot always picks the main type, so roots[0] checks the
	// whole document and the later entries are the topmost aux subtrees.
	Element element = doc.getRootElement();
	collectValidationRoots(element);

	int n = validationRoots.size;
	ValidationRoot[] roots = validationRoots.list;

	for (int i = 0; i < n; ++i) {
	    ValidationRoot vroot = roots[i];

	    Diagnostic[] tmp =
		vroot.subDocumentType.checkDocument(vroot.validationRoot);

	    // Only the first root's diagnostics can end the loop: if any of them is INVALID_STRUCTURE,
	    // the aux roots are skipped. Later roots are always appended.
	    if (results == null) {
		int nn = tmp.length;
		results = new Diagnostic[nn];
		System.arraycopy(tmp, 0, results, 0, nn);

		boolean stop = false;
		for (int j = 0; j < nn; ++j) {
		    if (tmp[j].getDiagnosticSeverity() ==
			Diagnostic.Severity.INVALID_STRUCTURE) {
			stop = true;
			break;
		    }
		}
		if (stop) {
		    break;
		}
	    } else {
		results = ArrayUtil.insert(results, results.length, tmp);
	    }
	}

	// Duplicate IDs across sub-schemas are only looked for when checkIDs is on and no diagnostic
	// has been reported so far.
	if (checkIDs && (results == null || results.length == 0)) {
	    results = null;

	    HashMap ht = new HashMap();

	    doCollectIds(element, validationRoots, ht);

	    Iterator values = ht.values().iterator();
	    while (values.hasNext()) {
		IdEntry entry = (IdEntry) values.next();

		// An ID defined once under the main root and once in an aux subtree yields an entry with
		// two elements, giving one diagnostic on the second element; every occurrence after the
		// first gets its own.
		if (entry.elements.length > 1) {
		    Element[] duplicates = entry.elements;

		    for (int i = 1; i < duplicates.length; ++i) {
			DiagnosticImpl d = new DiagnosticImpl(duplicates[i],
			    Msg.msg("MDT.multiplyDefinedID", entry.id),
			    Diagnostic.Severity.INVALID_REFERENCE,
			    "DUPLICATE_ID", entry.id);

			if (results == null) {
			    results = new Diagnostic[1];
			    results[0] = d;
			} else {
			    results = ArrayUtil.append(results, d);
			}
		    }
		}
	    }

	    // A check that found nothing returns the shared empty array here, not null.
	    if (results == null) {
		results = DiagnosticImpl.NO_DIAGNOSTICS;
	    }
	}

	// Releases the element references so the reused pool holds nothing from this document.
	validationRoots.clear();

	return results;
    }

    public Name[] getRootElementNames() {
	return mainDocumentType.getRootElementNames();
    }

    public ElementType[] getElementType(Name name) {
	ArrayList ets = new ArrayList();

	ElementType[] tmp;

	// Matches from every sub-doctype are concatenated, main first, and each is wrapped so that
	// child lookups can switch to an aux type; null when none match.
	tmp = mainDocumentType.getElementType(name);
	if (tmp != null) {
	    Collections.addAll(ets, tmp);
	}

	for (int i = 0; i < auxDocumentTypes.length; ++i) {
	    SubDocumentType doctype = auxDocumentTypes[i];

	    tmp = doctype.getElementType(name);
	    if (tmp != null) {
		Collections.addAll(ets, tmp);
	    }
	}

	int n = ets.size();
	if (n == 0) {
	    return null;
	}

	ElementType[] results = new ElementType[n];
	for (int i = 0; i < n; ++i) {
	    results[i] = new ElementTypeWrapper((ElementType) ets.get(i));
	}

	return results;
    }

    public ElementType getElementType(Element element) {
	// A detached element has no document and so no validation root.
	if (element.getDocument() == null) {
	    return null;
	}

	Element vroot = doGetValidationRoot(element);

	// subDocumentType was set by the doGetValidationRoot call just above, so the element is
	// resolved against the type that owns its root.
	ElementType et = subDocumentType.getElementType(element, vroot);
	if (et == null) {
	    return null;
	} else {
	    return new ElementTypeWrapper(et);
	}
    }

    public String getElementAttribute(Element element, Name name,
	AttributeDefaultValue def) {

	if (element.getDocument() == null) {
	    // Without a document no sub-doctype can be chosen, so the value comes straight from the
	    // element via AttributeUtil.
	    return AttributeUtil.getAttribute(element, name, def);
	}

	Element vroot = doGetValidationRoot(element);

	return subDocumentType.getElementAttribute(element, vroot, name, def);
    }

    public String lookupElementAttribute(Element element, Name name,
	AttributeDefaultValue def) {

	if (element.getDocument() == null) {
	    return AttributeUtil.lookupAttribute(element, name, def);
	}

	Element vroot = doGetValidationRoot(element);

	return subDocumentType.lookupElementAttribute(element, vroot,
	    name, def);
    }

    public Element[] findElementById(Element element, String id,
	boolean includePreviousSiblings) {

	if (element.getDocument() == null) {
	    return null;
	}

	// Searches the element's own root starting at the element, then searches each aux root below
	// it from that root.
	collectValidationRoots(element);

	int n = validationRoots.size;
	ValidationRoot[] roots = validationRoots.list;

	ValidationRoot vroot = roots[0];
	Element[] results =
	    vroot.subDocumentType.findElementById(element, vroot.validationRoot,
		id, includePreviousSiblings);

	if (n > 1) {
	    for (int i = 1; i < n; ++i) {
		vroot = roots[i];

		Element[] tmp =
		    vroot.subDocumentType.findElementById(vroot.validationRoot,
			vroot.validationRoot, id, includePreviousSiblings);

		if (tmp != null) {
		    if (results == null) {
			results = tmp;
		    } else {
			for (int j = 0; j < tmp.length; ++j) {
			    // An element found by an earlier root is not added again, so results hold each
			    // match once.
			    if (ArrayUtil.find(results, tmp[j]) < 0) {
				results = ArrayUtil.append(results, tmp[j]);
			    }
			}
		    }
		}
	    }
	}

	validationRoots.clear();

	return results;
    }

    public void collectIds(Element element, Map<String, IdEntry> table) {
	if (element.getDocument() == null) {
	    return;
	}

	collectValidationRoots(element);
	doCollectIds(element, validationRoots, table);
	validationRoots.clear();
    }

    /**
     * Fills table from the first root starting at element, then merges in the IDs of each further
     * root collected from that root. A new ID is added as is, while for a known ID only elements
     * not already listed by identity are appended.
     */
    private static void doCollectIds(Element element, ValidationRoots roots,
	Map<String, IdEntry> table) {

	int n = roots.size;
	ValidationRoot[] vroots = roots.list;

	ValidationRoot vroot = vroots[0];
	vroot.subDocumentType.collectIds(element, vroot.validationRoot, table);

	if (n > 1) {
	    // A separate map per aux root keeps its IDs apart so they can be merged entry by entry.
	    HashMap tmp = new HashMap();

	    for (int i = 1; i < n; ++i) {
		vroot = vroots[i];

		tmp.clear();
		vroot.subDocumentType.collectIds(vroot.validationRoot,
		    vroot.validationRoot, tmp);

		Iterator values = tmp.values().iterator();
		while (values.hasNext()) {
		    IdEntry that = (IdEntry) values.next();

		    IdEntry entry = table.get(that.id);
		    if (entry == null) {
			table.put(that.id, that);
		    } else {
			Element[] elements = that.elements;

			for (int j = 0; j < elements.length; ++j) {
			    Element e = elements[j];
			    if (!containsElement(entry.elements, e)) {
				entry.addElement(e);
			    }
			}
		    }
		}
	    }
	}
    }

    public void collectIdRefs(Element element, List<IdRefItem> results) {
	if (element.getDocument() == null) {
	    return;
	}

	collectValidationRoots(element);

	int n = validationRoots.size;
	ValidationRoot[] roots = validationRoots.list;

	// 1st subdoctype

	ValidationRoot vroot = roots[0];
	vroot.subDocumentType.collectIdRefs(element, vroot.validationRoot,
	    results);

	if (n > 1) {
	    // Every item already in results, including any present before this call, is moved into a
	    // map keyed by element identity, so items from several roots for the same element merge
	    // into one. The final order of results follows the map's iteration, not document order.
	    IdentityHashMap map = new IdentityHashMap();

	    // element -> IdRefItem
	    int nn = results.size();
	    for (int i = 0; i < nn; ++i) {
		IdRefItem item = results.get(i);
		map.put(item.element, item);
	    }
	    results.clear();

	    ArrayList tmp = new ArrayList();

	    for (int i = 1; i < n; ++i) {
		vroot = roots[i];

		tmp.clear();
		vroot.subDocumentType.collectIdRefs(vroot.validationRoot,
		    vroot.validationRoot, tmp);

		nn = tmp.size();
		for (int j = 0; j < nn; ++j) {
		    IdRefItem from = (IdRefItem) tmp.get(j);
		    IdRefItem to = (IdRefItem) map.get(from.element);

		    if (to == null) {
			map.put(from.element, from);
		    } else {
			String[] ids = from.idRefs;

			for (int k = 0; k < ids.length; ++k) {
			    // Adds only ID references the element does not already carry, so an IDREF seen by
			    // two sub-doctypes is kept once.
			    if (!StringList.contains(to.idRefs, ids[k])) {
				to.addIdRef(ids[k]);
			    }
			}
		    }
		}
	    }

	    results.addAll(map.values());
	}

	validationRoots.clear();
    }

    /**
     * Walks up from element until its parent is no longer an element. The first element met in an
     * aux namespace becomes the root, which then climbs while the parent shares that namespace.
     * For main:a > x:b > x:c > x:d, starting at d gives b with the aux type for x. The top-level
     * element is never tested itself, so it always falls back to the main type.
     */
    private Element doGetValidationRoot(Element element) {
	Element e = element;

	Element vroot = null;
	Namespace vrootNamespace = null;
	subDocumentType = null;

	while (true) {
	    Tree parent = e.getParent();
	    if (!(parent != null && // false at document level
		parent.getType() == Node.Type.ELEMENT)) {
		break;
	    }

	    Element parentElement = (Element) parent;

	    if (vroot == null) {
		Namespace eNamespace = e.getNamespace();
		int i = indexOfNamespace(auxNamespaces, eNamespace);
		if (i >= 0) {
		    vroot = e;
		    vrootNamespace = eNamespace;
		    subDocumentType = auxDocumentTypes[i];
		}
	    }

	    if (vroot != null) {
		// A namespace change ends the same-namespace chain, and the last element in it is the
		// topmost root for this aux type.
		if (parentElement.getNamespace() != vrootNamespace) {
		    // found vroot and it is still vroot
		    break;
		}

		vroot = parentElement;
	    }

	    e = parentElement;
	}

	// No aux namespace was met on the way up, so e is now the top-level element and the main type
	// owns it.
	if (vroot == null) {
	    vroot = e; // toplevel element
	    subDocumentType = mainDocumentType;
	}

	return vroot;
    }

    private static final int indexOfNamespace(Namespace[] namespaces,
	Namespace namespace) {

	// Namespaces are matched by identity, not equals, and the index found also selects the entry
	// in auxDocumentTypes.
	int n = namespaces.length;
	for (int i = 0; i < n; ++i) {
	    if (namespace == namespaces[i]) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * Growable pool of ValidationRoot holders; size counts the live entries, and the slots past it
     * are kept for reuse.
     */
    private static final class ValidationRoots {
	public ValidationRoot[] list;
	public int size;

	public ValidationRoots() {
	    list = new ValidationRoot[10];
	    for (int i = 0; i < list.length; ++i) {
		list[i] = new ValidationRoot(null, null);
	    }
	    size = 0;
	}

	public void clear() {
	    // Only live slots are nulled; the holders stay in place so later adds need no allocation.
	    if (size > 0) {
		for (int i = 0; i < size; ++i) {
		    ValidationRoot root = list[i];
		    root.validationRoot = null;
		    root.subDocumentType = null;
		}
		size = 0;
	    }
	}

	public void add(Element element, SubDocumentType doctype) {
	    // A full list doubles, so with 10 entries the 11th add grows it to 20 and prefills the 10
	    // new slots.
	    if (size == list.length) {
		ValidationRoot[] tmp = new ValidationRoot[2 * size];
		System.arraycopy(list, 0, tmp, 0, size);

		for (int i = size; i < tmp.length; ++i) {
		    tmp[i] = new ValidationRoot(null, null);
		}

		list = tmp;
	    }

	    ValidationRoot root = list[size++];
	    root.validationRoot = element;
	    root.subDocumentType = doctype;
	}
    };

    /**
     * The first entry is always the element's own root. Aux roots below it are collected only when
     * that root belongs to the main type, so aux subtrees nested inside an aux root are not listed
     * separately.
     */
    private void collectValidationRoots(Element element) {
	validationRoots.clear();

	Element vroot = doGetValidationRoot(element);
	validationRoots.add(vroot, subDocumentType);

	if (subDocumentType != mainDocumentType) {
	    return;
	}

	// Scans the children rather than element itself, because element's own root is already entry
	// 0.
	for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getType() == Node.Type.ELEMENT) {
		doCollectValidationRoots((Element) n);
	    }
	}
    }

    private void doCollectValidationRoots(Element element) {
	Namespace namespace = element.getNamespace();

	int i = indexOfNamespace(auxNamespaces, namespace);
	// An aux-namespace element is recorded as a root and its subtree is not searched further;
	// other elements are searched recursively.
	if (i >= 0) {
	    validationRoots.add(element, auxDocumentTypes[i]);
	} else {
	    for (Node n = element.getFirstChild(); n != null;
		n = n.getNextSibling()) {

		if (n.getType() == Node.Type.ELEMENT) {
		    doCollectValidationRoots((Element) n);
		}
	    }
	}
    }

    private static final boolean containsElement(Element[] elements,
	Element element) {

	for (int i = 0; i < elements.length; ++i) {
	    if (element == elements[i]) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Passes every call to the wrapped type unchanged, except child-type lookups, which return
     * wrapped results so that aux-namespace boundaries are honoured at every depth.
     */
    private final class ElementTypeWrapper implements ElementType {
	public final ElementType delegate;

	public ElementTypeWrapper(ElementType et) {
	    this.delegate = et;
	}

	public ContentType getElementContentType() {
	    return delegate.getElementContentType();
	}

	public DataType getElementDataType() {
	    return delegate.getElementDataType();
	}

	public Object getElementFixedValue() {
	    return delegate.getElementFixedValue();
	}

	public Object getElementDefaultValue() {
	    return delegate.getElementDefaultValue();
	}

	public Field[] getAttributeFields() {
	    return delegate.getAttributeFields();
	}

	public void getAttributeFields(Name name, List<Field> results) {
	    delegate.getAttributeFields(name, results);
	}

	public boolean isRequiredAttribute(Field field) {
	    return delegate.isRequiredAttribute(field);
	}

	public Data getAttributeDefaultValue(Name name) {
	    return delegate.getAttributeDefaultValue(name);
	}

	public Field[] getChildElementFields() {
	    return delegate.getChildElementFields();
	}

	public void getChildElementFields(Name name, List<Field> results) {
	    delegate.getChildElementFields(name, results);
	}

	public boolean canCheckAttributeStructure() {
	    return delegate.canCheckAttributeStructure();
	}

	public boolean checkStructure(Field[] attributeSymbols,
	    int nAttributeSymbols, Item[] childNodeSymbols, int nChildNodeSymbols) {

	    return delegate.checkStructure(attributeSymbols, nAttributeSymbols,
		childNodeSymbols, nChildNodeSymbols);
	}

	public boolean checkAttributeStructure(Field[] attributeSymbols,
	    int nAttributeSymbols, Item[] childNodeSymbols, int nChildNodeSymbols) {

	    return delegate.checkAttributeStructure(attributeSymbols,
		nAttributeSymbols, childNodeSymbols, nChildNodeSymbols);
	}

	public boolean checkElementStructure(Field[] attributeSymbols,
	    int nAttributeSymbols, Item[] childNodeSymbols, int nChildNodeSymbols) {

	    return delegate.checkElementStructure(attributeSymbols,
		nAttributeSymbols, childNodeSymbols, nChildNodeSymbols);
	}

	public boolean getStructure(Attribute[] attributes, int nAttributes,
	    Node[] childNodes, int nChildNodes, boolean embedAttributeFields,
	    Structure structure) {

	    return delegate.getStructure(attributes, nAttributes, childNodes,
		nChildNodes, embedAttributeFields, structure);
	}

	public boolean getStructure(Element element,
	    boolean embedAttributeFields, Structure structure) {

	    return delegate.getStructure(element, embedAttributeFields, structure);
	}

	public boolean getAttributeStructure(Attribute[] attributes,
	    int nAttributes, Node[] childNodes, int nChildNodes,
	    boolean embedAttributeFields, Structure structure) {

	    return delegate.getAttributeStructure(attributes, nAttributes,
		childNodes, nChildNodes, embedAttributeFields, structure);
	}

	public boolean getAttributeStructure(Element element,
	    boolean embedAttributeFields, Structure structure) {

	    return delegate.getAttributeStructure(element, embedAttributeFields,
		structure);
	}

	public boolean getElementStructure(Attribute[] attributes,
	    int nAttributes, Node[] childNodes, int nChildNodes,
	    boolean embedAttributeFields, Structure structure) {

	    return delegate.getElementStructure(attributes, nAttributes,
		childNodes, nChildNodes, embedAttributeFields, structure);
	}

	public boolean getElementStructure(Element element,
	    boolean embedAttributeFields, Structure structure) {

	    return delegate.getElementStructure(element, embedAttributeFields,
		structure);
	}

	public AttributeType getAttributeType(Field field, Name name) {
	    return delegate.getAttributeType(field, name);
	}

	public ElementType getChildElementType(Field field, Name name) {
	    ElementType et = delegate.getChildElementType(field, name);
	    if (et == null) {
		return null;
	    } else {
		return new ElementTypeWrapper(et);
	    }
	}

	public ElementType getChildElementType(Field field, Element element) {
	    ElementType et = null;

	    Namespace namespace = element.getNamespace();
	    int i = indexOfNamespace(auxNamespaces, namespace);
	    // A child in an aux namespace whose parent element has a different namespace starts an aux
	    // subtree, so the aux type resolves it with the child as its own validation root; the
	    // wrapped type is asked only when this yields nothing.
	    if (i >= 0) {
		Element parent = element.getParentElement();
		if (parent != null && parent.getNamespace() != namespace) {
		    et = auxDocumentTypes[i].getElementType(element, element);
		}
	    }

	    if (et == null) {
		et = delegate.getChildElementType(field, element);
	    }

	    if (et == null) {
		return null;
	    } else {
		return new ElementTypeWrapper(et);
	    }
	}

	public Element createInstance(Name name, int flags) {
	    return delegate.createInstance(name, flags);
	}

	/**
	 * Wrappers are equal when their delegates are equal, and hashCode uses the same delegate, so
	 * wrapping the same type twice yields equal objects.
	 */
	public boolean equals(Object o) {
	    if (o == null || !(o instanceof ElementTypeWrapper)) {
		return false;
	    } else {
		ElementTypeWrapper that = (ElementTypeWrapper) o;
		return delegate.equals(that.delegate);
	    }
	}

	public int hashCode() {
	    return delegate.hashCode();
	}
    };
}
