/*
 * Represents a document node and serves as the event hub for its tree. The document type
 * declaration and root element are cached and rescanned from the child list after insertChild,
 * replaceChild or updateInclusion marks them stale. Listeners sit in two copy-on-write arrays:
 * with-data listeners receive their array position in callbacks and are announced to every node,
 * no-data listeners receive -1. Fire methods refill one reusable event per kind and dispatch it
 * through notifyDocumentListeners; beginEdit and endEdit nest, firing only at the outermost level.
 * Prefix lookups use the map stored under the prefix map property, else
 * PrefixPreferences.INSTANCE.
 */
package com.obdelio.xml.doc;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.util.Iterator;

/**
 * A document node.
 */
public final class Document extends Tree
implements NamespacePrefixMap {
    /**
     * True when the cached top children may be wrong. It starts false with both caches null, so
     * the getters return null until one of the mutators below marks the cache stale.
     */
    private boolean topChildrenUnset;
    private DocumentTypeDeclaration documentTypeDeclaration;
    private Element rootElement;
    
    public Document() {
    }
    
    /**
     * Builds a new Document with copied properties and a copy of each child in order; listeners
     * and edit state are not carried over, since the replica starts with its own empty arrays.
     */
    public Node copy() {
        Document replica = new Document();
        copyProperties(replica);

        Node child = first;

        while (child != null) {
            replica.appendChild(child.copy());

            child = child.next;
        }

        return replica;
    }
    
    public Node.Type getType() {
        return Node.Type.DOCUMENT;
    }

    public Document getDocument() {
        return this;
    }

    public DocumentTypeDeclaration getDocumentTypeDeclaration() {
        // Rescans lazily, so repeated reads after one change cost a single scan.
        if (topChildrenUnset) {
            setTopChildren();
        }
        return documentTypeDeclaration;
    }

    public Element getRootElement() {
        if (topChildrenUnset) {
            setTopChildren();
        }
        return rootElement;
    }

    /**
     * Clears the flag first, then walks the children once, taking the first document type
     * declaration and the first element; a second of either throws a RuntimeException. Other node
     * types, such as comments, are skipped.
     */
    private void setTopChildren() {
        topChildrenUnset = false;

        documentTypeDeclaration = null;
        rootElement = null;

        Node child = first;

        while (child != null) {
            switch (child.getType()) {
            case DOCUMENT_TYPE_DECLARATION:
                if (documentTypeDeclaration == null) {
                    documentTypeDeclaration = (DocumentTypeDeclaration) child;
                } else {
                    throw new RuntimeException("document contains several document type declarations");
                }
                break;
            case ELEMENT:
                if (rootElement == null) {
                    rootElement = (Element) child;
                } else {
                    throw new RuntimeException("document contains several root elements");
                }
                break;
            default:
                break;
            }

            child = child.next;
        }
    }

    public void insertChild(Node twig, Node newNode) {
        // Calls the superclass first, then drops the cache; when it is already stale nothing more
        // is needed. replaceChild and updateInclusion follow the same pattern.
        super.insertChild(twig, newNode);
        if (!topChildrenUnset) {
            unsetTopChildren();
        }
    }

    public void replaceChild(Node twig, Node newNode) {
        super.replaceChild(twig, newNode);
        if (!topChildrenUnset) {
            unsetTopChildren();
        }
    }

    public void updateInclusion(Node twig, Node texti, Node[] newNodes) {
        super.updateInclusion(twig, texti, newNodes);
        if (!topChildrenUnset) {
            unsetTopChildren();
        }
    }

    private void unsetTopChildren() {
        topChildrenUnset = true;

        documentTypeDeclaration = null;
        rootElement = null;
    }

    public void addDocumentListener(DocumentListener listener, boolean withData) {
        addDocumentListener(listener, withData, false);
    }

    /**
     * Registers a listener in the with-data or no-data array, at the front when first is true,
     * else at the end. Each change allocates a new array, so arrays already handed out or being
     * iterated are never modified.
     */
    public void addDocumentListener(DocumentListener listener, boolean withData,
					boolean first) {
	// A listener already present in either array is ignored, so one listener lives in at most one
	// array and never twice.
	if (indexOfDocumentListener(listener, true) >= 0 ||
	    indexOfDocumentListener(listener, false) >= 0) {
	    return; // Silently ignore.
	}

	if (withData) {
	    int n = listeners.length;
	    DocumentListener[] newListeners = new DocumentListener[n + 1];

	    // Prepending shifts existing entries: with listeners [A, B], adding C first yields [C, A,
	    // B], so A and B move from indexes 0 and 1 to 1 and 2.
	    if (first) {
		newListeners[0] = listener;
		if (n > 0) {
		    System.arraycopy(listeners, 0, newListeners, 1, n);
		}
	    } else {
		if (n > 0) {
		    System.arraycopy(listeners, 0, newListeners, 0, n);
		}
		newListeners[n] = listener;
		
	    }

	    listeners = newListeners;
	    // Only with-data registrations are announced to the nodes, because only those listeners
	    // receive an array position in callbacks.
	    listenerAdded(this, first);
	} else {
	    int n = listenersNoData.length;
	    DocumentListener[] newListeners = new DocumentListener[n + 1];

	    if (first) {
		newListeners[0] = listener;
		if (n > 0) {
		    System.arraycopy(listenersNoData, 0, newListeners, 1, n);
		}
	    } else {
		if (n > 0) {
		    System.arraycopy(listenersNoData, 0, newListeners, 0, n);
		}
		newListeners[n] = listener;
		
	    }

	    listenersNoData = newListeners;
	}
    }

    /**
     * Walks the whole subtree depth first: the tree itself, then each child, recursing into
     * elements and notifying other nodes directly.
     */
    private static final void listenerAdded(Tree parent, boolean first) {
        parent.listenerAdded(first);
        
	for (Node child = parent.first; child != null; child = child.next) {
	    if (child.getType() == Node.Type.ELEMENT) {
	        listenerAdded((Element) child, first);
	    } else {
	        child.listenerAdded(first);
	    }
	}
    }

    /**
     * Looks in the with-data array first and, if found there, returns without checking the other;
     * an unknown listener leaves both arrays unchanged.
     */
    public void removeDocumentListener(DocumentListener listener) {
	int index = indexOfDocumentListener(listener, true);
	if (index >= 0) {
	    int n = listeners.length;
	    DocumentListener[] newListeners = new DocumentListener[n - 1];

	    if (index > 0) {
		System.arraycopy(listeners, 0, newListeners, 0, index);
	    }
	    
	    // Example: removing B from [A, B, C] finds index 1, copies [A], advances index to 2,
	    // copies the one remaining entry C to position 1 to give [A, C], and then tells every node
	    // that slot 1 was removed.
	    index++;
	    int remaining = n - index;
	    if (remaining > 0) {
		System.arraycopy(listeners, index, newListeners, index - 1, remaining);
	    }

	    listeners = newListeners;
	    listenerRemoved(this, index - 1);

	    return;
	}

	index = indexOfDocumentListener(listener, false);
	if (index >= 0) {
	    int n = listenersNoData.length;
	    DocumentListener[] newListeners = new DocumentListener[n - 1];

	    if (index > 0) {
		System.arraycopy(listenersNoData, 0, newListeners, 0, index);
	    }
	    
	    index++;
	    int remaining = n - index;
	    if (remaining > 0) {
		System.arraycopy(listenersNoData, index, newListeners, index - 1, remaining);
	    }

	    listenersNoData = newListeners;
	}
    }

    private static final void listenerRemoved(Tree parent, int index) {
        parent.listenerRemoved(index);
        
	for (Node child = parent.first; child != null; child = child.next) {
	    if (child.getType() == Node.Type.ELEMENT) {
	        listenerRemoved((Element) child, index);
	    } else {
	        child.listenerRemoved(index);
	    }
	}
    }

    /**
     * Matches by reference, not equals, and returns -1 when the listener is absent.
     */
    public int indexOfDocumentListener(DocumentListener listener, boolean withData) {
	int i;
	
	if (withData) {
	    int n = listeners.length;
	    for (i = 0; i < n; i++) {
		if (listeners[i] == listener) {
		    return i;
		}
	    }
	} else {
	    int n = listenersNoData.length;
	    for (i = 0; i < n; i++) {
		if (listenersNoData[i] == listener) {
		    return i;
		}
	    }
	}
	
	return -1;
    }

    public int getDocumentListenerCount(boolean withData) {
	return withData ? listeners.length : listenersNoData.length;
    }
	    
    public DocumentListener getDocumentListener(int index, boolean withData) {
	return withData ? listeners[index] : listenersNoData[index];
    }

    /**
     * Returns the live internal array, not a copy; since registration replaces the field rather
     * than editing it, a returned array keeps its contents.
     */
    public DocumentListener[] getDocumentListeners(boolean withData) {
	return withData ? listeners : listenersNoData;
    }
	    
    /**
     * Returns null when the prefix map property is absent or is not a PrefixPreferences.
     */
    public PrefixEntry[] getPrefixPreferences(boolean addDefaultNamespace) {
	Object property = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

	if (property == null || !(property instanceof PrefixPreferences)) {
	    return null;
	}
	
	PrefixPreferences preferences = (PrefixPreferences) property;
	PrefixEntry[] entries = preferences.getAll();
	
	// Example: with two stored entries and a default namespace, the result has three entries, the
	// last pairing the empty prefix with that namespace; the array from getAll is copied, not
	// modified.
	if (addDefaultNamespace) {
	    Namespace defaultNs = preferences.getDefaultNamespace();
	    if (defaultNs != null) {
		PrefixEntry[] newEntries = new PrefixEntry[entries.length + 1];
		System.arraycopy(entries, 0, newEntries, 0, entries.length);
		
		entries = newEntries;
		entries[entries.length - 1] = new PrefixEntry("", defaultNs);
	    }
	}

	return entries;
    }
	
    /**
     * Does nothing unless the document holds PrefixPreferences under the prefix map property;
     * otherwise it merges the prefixes declared below root into them.
     */
    public void addPrefixPreferences(Element root, boolean scavengeDefaultNamespace,
				     boolean undeclarePrefixes) {
	Object property = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

	if (property == null || !(property instanceof PrefixPreferences)) {
	    return;
	}

	PrefixPreferences preferences = (PrefixPreferences) property;
	collectPrefixPreferences(root, scavengeDefaultNamespace, undeclarePrefixes,
				 preferences);
    }

    /**
     * Traverses root's subtree and offers each declared prefix to preferences in traversal order;
     * namespaces that are refused are re-added afterwards, and a default namespace may be chosen.
     */
    public static void collectPrefixPreferences(Element root,
	    boolean scavengeDefaultNamespace,
	    boolean undeclarePrefixes,
	    final PrefixPreferences preferences) {
	// Keyed by identity, so a namespace refused several times is re-added only once. defaultNS is
	// a one-slot array so the anonymous handler can write to it.
	final IdentityLinearHashtable rejected = new IdentityLinearHashtable();
        final Namespace[] defaultNS = new Namespace[1];
	    
	Traversal.traverse(root, new Traversal.HandlerBase() {
		public Object enterElement(Element element) {
		    PrefixEntry[] prefixes = (PrefixEntry[])
			element.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
		    
		    if (prefixes != null) {
			for (PrefixEntry prefix : prefixes) {
			    Namespace namespace = prefix.namespace;
			    String prefixText = prefix.prefix;

			    // A null result from add marks the pairing as refused.
			    if (preferences.add(namespace, prefixText) == null) {
				rejected.put(namespace, namespace);
			    }
			    
			    // Only the first qualifying empty-prefix declaration met during traversal is kept;
			    // declarations for Namespace.NONE or Namespace.XML never qualify.
			    if (scavengeDefaultNamespace && defaultNS[0] == null &&
				prefixText.length() == 0 &&
				namespace != Namespace.NONE &&
				namespace != Namespace.XML) {
				defaultNS[0] = namespace;
			    }
			}

			// Removal happens after the entries were read, so the current element's declarations
			// are still processed.
			if (undeclarePrefixes) {
			    element.removeProperty(Constants.DECLARED_PREFIXES_PROPERTY);
			}
		    }

		    return null;
		}
	    });
	
	// Namespaces whose declared prefix was refused are added without a prefix.
	if (rejected.size() > 0) {
	    Iterator iterator = rejected.elements();
	    while (iterator.hasNext()) {
		Namespace namespace = (Namespace) iterator.next();
		preferences.add(namespace, null);
	    }
	}

        // Set only after all prefixes are added, and only when scavenging was requested and a
        // candidate was found.
        if (scavengeDefaultNamespace && defaultNS[0] != null) {
	    preferences.setDefaultNamespace(defaultNS[0]);
	}
    }

    /**
     * Depth of nested beginEdit calls and the argument captured by the outermost one; transient,
     * like the listener fields.
     */
    private transient int editSequenceNesting;
    private transient Object editSequenceArgument;

    public void beginEdit() {
	beginEdit(null);
    }

    public void beginEdit(Object arg) {
	// Only the outermost call fires EDIT_STARTED, and inner arguments are ignored. Example:
	// beginEdit(a), beginEdit(b), endEdit(), endEdit() fires EDIT_STARTED and EDIT_COMPLETED once
	// each, both with a.
	if (editSequenceNesting == 0) {
	    editSequenceArgument = arg;
	    fireEditSequence(this, DocumentEvent.Type.EDIT_STARTED,
			     editSequenceArgument);
	}
	++editSequenceNesting;
    }
    
    public void endEdit() {
	// Unmatched calls at depth zero are ignored, so the counter never goes negative.
	if (editSequenceNesting > 0) {
	    --editSequenceNesting;

	    if (editSequenceNesting == 0) {
		fireEditSequence(this, DocumentEvent.Type.EDIT_COMPLETED,
				 editSequenceArgument);
		editSequenceArgument = null;
	    }
	}
    }

    private transient DocumentListener[] listenersNoData = new DocumentListener[0];
    private transient DocumentListener[] listeners = new DocumentListener[0];
    /**
     * When true, notifyDocumentListeners drops every event, edit events included; nothing is
     * queued for later.
     */
    private transient boolean notifyDisabled;

    public void setNotifyDisabled(boolean disabled) {
        notifyDisabled = disabled;
    }

    public boolean isNotifyDisabled() {
        return notifyDisabled;
    }

    public void notifyDocumentListeners(DocumentEvent event) {
        if (notifyDisabled) {
            return;
        }
        
        // Copies the array references to locals, so registrations made by a listener during
        // dispatch take effect only from the next event.
        DocumentListener[] withData = this.listeners;
        int nwithData = withData.length;
        DocumentListener[] noData = this.listenersNoData;
        int nnoData = noData.length;

	switch (event.getType()) {
        case TEXT_INSERTED:
        case TEXT_REPLACED:
        case TEXT_DELETED:
            // With-data listeners receive their array position; no-data listeners always receive
            // -1. The event is cast to the class matching its type, so the type and the class must
            // agree.
            for (int i = 0; i < nwithData; i++) {
                withData[i].textChanged((TextEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].textChanged((TextEvent) event, -1);
            }
	    break;
        case CHILD_ADDED:
        case CHILD_REPLACED:
        case CHILD_REMOVED:
            for (int i = 0; i < nwithData; i++) {
                withData[i].treeChanged((TreeEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].treeChanged((TreeEvent) event, -1);
            }
	    break;
        case INCLUSION_UPDATED:
            for (int i = 0; i < nwithData; i++) {
                withData[i].inclusionUpdated((InclusionUpdatedEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].inclusionUpdated((InclusionUpdatedEvent) event, -1);
            }
            break;
        case ATTRIBUTE_ADDED:
        case ATTRIBUTE_CHANGED:
        case ATTRIBUTE_REMOVED:
            for (int i = 0; i < nwithData; i++) {
                withData[i].attributeChanged((AttributeEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].attributeChanged((AttributeEvent) event, -1);
            }
	    break;
        case TARGET_CHANGED:
            for (int i = 0; i < nwithData; i++) {
                withData[i].processingInstructionChanged(
                    (ProcessingInstructionEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].processingInstructionChanged(
                    (ProcessingInstructionEvent) event, -1);
            }
	    break;
        case ELEMENT_NAME_CHANGED:
            for (int i = 0; i < nwithData; i++) {
                withData[i].elementNameChanged((ElementNameEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].elementNameChanged((ElementNameEvent) event, -1);
            }
            break;
        case EDIT_STARTED:
            for (int i = 0; i < nwithData; i++) {
                withData[i].editStarted((EditEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].editStarted((EditEvent) event, -1);
            }
            break;
        case EDIT_COMPLETED:
            for (int i = 0; i < nwithData; i++) {
                withData[i].editCompleted((EditEvent) event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].editCompleted((EditEvent) event, -1);
            }
            break;
	// Every other type, such as property changes and processing instruction target detection, goes
	// to eventHappened.
	default:
            for (int i = 0; i < nwithData; i++) {
                withData[i].eventHappened(event, i);
            }
            for (int i = 0; i < nnoData; i++) {
                noData[i].eventHappened(event, -1);
            }
	    break;
	}
    }
    
    /**
     * Each fire method refills one shared event object of its kind, so a listener must copy what
     * it needs before returning; firing the same kind again during dispatch reinitializes that
     * object.
     */
    private transient PropertyEvent propertyEvent = new PropertyEvent();

    void firePropertyChanged(Node source, Name name, 
			     Object oldValue, Object newValue) {
	PropertyEvent event = propertyEvent;
        event.initialize(source, name, oldValue, newValue);
	notifyDocumentListeners(event);
    }

    private transient TextEvent textEvent = new TextEvent();

    void fireTextChanged(Object source, DocumentEvent.Type type, 
			 int offset, String oldText, String newText) {
	TextEvent event = textEvent;
        event.initialize(source, type, offset,  oldText, newText);
	notifyDocumentListeners(event);
    }

    private transient InclusionUpdatedEvent inclusionUpdatedEvent =
        new InclusionUpdatedEvent();
    
    void fireInclusionUpdated(Object source, Inclusion inclusion,
        Node[] oldChildren, Node[] newChildren) {
        InclusionUpdatedEvent event = inclusionUpdatedEvent;
        event.initialize(source, inclusion, oldChildren, newChildren);
        notifyDocumentListeners(event);
    }

    private transient TreeEvent treeEvent = new TreeEvent();

    void fireTreeChanged(Object source, DocumentEvent.Type type,
			 Node parent, Node child, Node nextitling) {
	TreeEvent event = treeEvent;
        event.initialize(source, type, parent, child, nextitling);
	notifyDocumentListeners(event);
    }

    private transient AttributeEvent attributeEvent = new AttributeEvent();

    void fireAttributeChanged(Object source, DocumentEvent.Type type,
			      Name name, String oldValue, String newValue) {
	AttributeEvent event = attributeEvent;
        event.initialize(source, type, name, oldValue,  newValue);
	notifyDocumentListeners(event);
    }

    private transient ProcessingInstructionEvent processingInstructionEvent = 
        new ProcessingInstructionEvent();

    void fireProcessingInstructionChanged(Object source, DocumentEvent.Type type,
            String data) {
	ProcessingInstructionEvent event = processingInstructionEvent;
        event.initialize(source, type, data);
	notifyDocumentListeners(event);
    }

    private transient ElementNameEvent elementNameEvent = new ElementNameEvent();

    void fireNameChanged(Object source, DocumentEvent.Type type, Name oldName) {
	ElementNameEvent event = elementNameEvent;
        event.initialize(source, type, oldName);
	notifyDocumentListeners(event);
    }

    private transient PITargetEvent piTargetEvent = new PITargetEvent();

    void firePITargetDetected(ProcessingInstruction source) {
	PITargetEvent event = piTargetEvent;
        event.initialize(source);
	notifyDocumentListeners(event);
    }

    private transient EditEvent editEvent = new EditEvent();

    private void fireEditSequence(Object source, DocumentEvent.Type type,
				  Object arg) {
	EditEvent event = editEvent;
        event.initialize(source, type, arg);
	notifyDocumentListeners(event);
    }

    public NamespacePrefixMap namespacePrefixMap() {
	return this;
    }

    /**
     * The property, when set, must be a NamespacePrefixMap; without it, lookup falls back to
     * PrefixPreferences.INSTANCE. namespaceToPrefixes works the same way.
     */
    public Namespace prefixToNamespace(String prefix) {
	NamespacePrefixMap map = (NamespacePrefixMap)
	    getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	if (map == null) {
	    map = PrefixPreferences.INSTANCE;
	}
	return map.prefixToNamespace(prefix);
    }
    
    public String[] namespaceToPrefixes(Namespace namespace) {
	NamespacePrefixMap map = (NamespacePrefixMap)
	    getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	if (map == null) {
	    map = PrefixPreferences.INSTANCE;
	}
	return map.namespaceToPrefixes(namespace);
    }
}
