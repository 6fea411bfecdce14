package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;

/**
 * ContentType related utility methods.
 */
public final class ContentTypeUtil {
    private ContentTypeUtil() {}

    /**
     * Guesses the content type of specified element by looking at
     * its children.
     */
    public static ContentType guessContentType(Element element) {
	// Starts true so that an element with no text counts as having only white space; the first
	// text node that is not white space makes it false for good.
	boolean textXMLSpace = true;
	boolean commentOrPI = false;
	boolean element_seen = false;
	Node child = element.getFirstChild();

	while (child != null) {
	    switch (child.getType()) {
		case TEXT:
		    if (textXMLSpace)
			textXMLSpace = ((Text) child).isXMLSpace();
		    break;

		case COMMENT:
		case PROCESSING_INSTRUCTION:
		    commentOrPI = true;
		    break;

		case ELEMENT:
		    element_seen = true;
		    break;

		default:
		    // nop
		    break;
	    }

	    child = child.getNextSibling();
	}

	ContentType contentType;

	// Text other than white space mixed with child elements gives OTHER, while such text with no
	// child elements gives MIXED2.
	if (!textXMLSpace) {
	    if (element_seen) {
		contentType = ContentType.OTHER;
	    } else  {
		contentType = ContentType.MIXED2;
	    }
	} else {
	    if (element_seen) {
		contentType = ContentType.ELEMENT_ONLY;
	    } else {
		if (commentOrPI) {
		    // Comments or PIs alone count as element-only content.
		    contentType = ContentType.ELEMENT_ONLY;
		} else {
		    contentType = ContentType.EMPTY;
		}
	    }
	}

	return contentType;
    }
}

// end ContentTypeUtil.java
