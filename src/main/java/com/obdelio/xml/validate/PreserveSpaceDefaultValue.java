package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;

/**
 * A PreserveSpaceDefaultValue returns the value "preserve" if the
 * owner of the specified attribute (an element) matches the
 * {@linkplain com.obdelio.xml.doc.Constants#PRESERVE_SPACE_ELEMENTS_PROPERTY
 * preserve-space-elements} property of the document containing the
 * owner.
 */
public final class PreserveSpaceDefaultValue implements AttributeDefaultValue {
    public static final PreserveSpaceDefaultValue INSTANCE =
	new PreserveSpaceDefaultValue();

    /**
     * Returns null, meaning no default, when the element is detached, the document has no
     * preserve-space-elements property, or the element does not match it. The property must hold
     * an ElementMatcher.
     */
    public String getAttributeDefaultValue(Element element, Name name) {
	Document doc = element.getDocument();
	if (doc == null) {
	    return null;
	}

	ElementMatcher preserve = (ElementMatcher)
	    doc.getProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
	if (preserve == null) {
	    return null;
	}

	return (preserve.match(element) ? "preserve" : null);
    }
}
