package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
	SubDocumentType is similar to the <A HREF="DocumentType.html">
	DocumentType</A> interface, except that its methods are passed
	the root element of the document instead of the document itself.
*/
public interface SubDocumentType
{
	SchemaKind getSchemaKind();

	Namespace[] getTargetNamespaces();

	URL[] getSchemaURLs();

	PrefixEntry[] getSchemaDeclaredPrefixes();

	Diagnostic[] checkDocument(Element rootElem);

	Name[] getRootElementNames();

	ElementType[] getElementType(Name subjectName);

	/**
	 * rootElem is the root of the document that contains subjectElem. The Element overloads below
	 * take it in the same position.
	 */
	ElementType getElementType(Element subjectElem, Element rootElem);

	String getElementAttribute(Element subjectElem, Element rootElem,
		Name attrName, AttributeDefaultValue defValue);

	String lookupElementAttribute(Element subjectElem, Element rootElem,
		Name attrName, AttributeDefaultValue defValue);

	Element[] findElementById(Element subjectElem, Element rootElem, 
		String idValue, boolean findFirst);

	void collectIds(Element subjectElem, Element rootElem,
		Map<String, IdEntry> ids);

	void collectIdRefs(Element subjectElem, Element rootElem,
		List<IdRefItem> idRefs);
}
