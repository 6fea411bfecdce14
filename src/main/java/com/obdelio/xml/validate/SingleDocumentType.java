/*
 * Adapts a SubDocumentType, which works from a root element, to the DocumentType interface by
 * wrapping one instance and forwarding each call. Methods that receive a Document or an Element
 * first find the root element through the owning document, then pass it along with the other
 * arguments. An element with no owning document gets a fallback instead: null, no action, or an
 * AttributeUtil lookup on the element alone. Equality and hashing depend only on the identity of
 * the wrapped object.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
	SingleDocumentType is an implementation of <CODE>DocumentType</CODE>
	which contains a <CODE>SubDocumentType</CODE> object and just delegates
	to this <CODE>SubDocumentType</CODE> object all methods belonging to the
	<CODE>DocumentType</CODE> interface.
*/
public final class SingleDocumentType implements DocumentType
{
	/**
	 * The only state of this class, and the sole input to equals and hashCode.
	 */
	public final SubDocumentType subDocumentType;

	/*
	 * Constructor, equals and methods of Object
	 */

	public SingleDocumentType(SubDocumentType subDocumentType)
	{
		this.subDocumentType = subDocumentType;
	}

	public final boolean equals(Object obj)
	{
		// Two wrappers are equal only when they hold the very same SubDocumentType object,
		// compared by reference.
		if (obj == null || !(obj instanceof SingleDocumentType))
			return false;

		SingleDocumentType other = (SingleDocumentType) obj;

		return (subDocumentType == other.subDocumentType);
	}

	public final int hashCode()
	{
		// An identity hash matches the reference comparison in equals; the wrapped object's own
		// hashCode could disagree with it.
		return System.identityHashCode(subDocumentType);
	}

	/*
	 * Document stuff
	 */

	public SchemaKind getSchemaKind()
	{
		return subDocumentType.getSchemaKind();
	}

	public Namespace[] getTargetNamespaces()
	{
		return subDocumentType.getTargetNamespaces();
	}

	public URL[] getSchemaURLs()
	{
		return subDocumentType.getSchemaURLs();
	}

	public PrefixEntry[] getSchemaDeclaredPrefixes()
	{
		return subDocumentType.getSchemaDeclaredPrefixes();
	}

	public Diagnostic[] checkDocument(Document doc)
	{
		// The document is reduced to its root element because SubDocumentType takes the root, not
		// the Document.
		Element root = doc.getRootElement();
		return subDocumentType.checkDocument(root);
	}

	/*
	 * Element stuff
	 */

	public Name[] getRootElementNames()
	{
		return subDocumentType.getRootElementNames();
	}

	public ElementType[] getElementType(Name subjectName)
	{
		return subDocumentType.getElementType(subjectName);
	}

	public ElementType getElementType(Element subjectElem)
	{
		Document doc = subjectElem.getDocument();
		// A detached element has no root to pass, so the result is null rather than a delegated
		// lookup.
		if (doc == null)
			return null;

		Element root = doc.getRootElement();
		return subDocumentType.getElementType(subjectElem, root);
	}

	public String getElementAttribute(Element subjectElem, Name attrName,
		AttributeDefaultValue defValue)
	{
		Document doc = subjectElem.getDocument();
		// With no document, the attribute is read from the element alone through AttributeUtil,
		// and the sub-type is not consulted.
		if (doc == null) {
			return AttributeUtil.getAttribute(subjectElem, attrName,
				defValue);
		}

		Element root = doc.getRootElement();
		return subDocumentType.getElementAttribute(subjectElem,
			root, attrName, defValue);
	}

	public String lookupElementAttribute(Element subjectElem, Name attrName,
		AttributeDefaultValue defValue)
	{
		Document doc = subjectElem.getDocument();
		// Same detached-element fallback as getElementAttribute, but through
		// AttributeUtil.lookupAttribute.
		if (doc == null) {
			return AttributeUtil.lookupAttribute(subjectElem, attrName,
				defValue);
		}

		Element root = doc.getRootElement();
		return subDocumentType.lookupElementAttribute(subjectElem, root,
			attrName, defValue);
	}

	public Element[] findElementById(Element subjectElem, String idValue,
		boolean findFirst)
	{
		Document doc = subjectElem.getDocument();
		// Callers get null, not an empty array, for a detached element.
		if (doc == null)
			return null;

		Element root = doc.getRootElement();
		return subDocumentType.findElementById(subjectElem, root,
			idValue, findFirst);
	}

	public void collectIds(Element subjectElem, Map<String, IdEntry> ids)
	{
		Document doc = subjectElem.getDocument();
		// For a detached element the ids map is left unchanged.
		if (doc == null)
			return;

		Element root = doc.getRootElement();
		subDocumentType.collectIds(subjectElem, root, ids);
	}

	public void collectIdRefs(Element subjectElem, List<IdRefItem> idRefs)
	{
		Document doc = subjectElem.getDocument();
		// For a detached element the idRefs list is left unchanged.
		if (doc == null)
			return;

		Element root = doc.getRootElement();
		subDocumentType.collectIdRefs(subjectElem, root, idRefs);
	}
}
