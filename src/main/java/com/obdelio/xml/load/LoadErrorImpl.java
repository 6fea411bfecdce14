/*
 * Holds one immutable load error, located either by URL, line and column or by a node, and offers
 * static helpers that find the element the error concerns, format it as a one-line message and
 * sort errors. Formatting and comparison locate an error the same way. They use the explicit URL,
 * else the node's source URL, and for an element node with no usable line they read line and
 * column from its LINE_COLUMN_PROPERTY. COMPARE_LOAD_ERRORS is a shared comparator instance.
 */
package com.obdelio.xml.load;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.net.URL;
import java.util.Comparator;

/** (INTERNAL) */
public final class LoadErrorImpl implements LoadError
{
    /**
     * Shared empty array for callers that have no errors to report.
     */
    public static final LoadErrorImpl[] NO_ERRORS = new LoadErrorImpl[0];

    public final LoadError.Type type;
    public final URL url;
    public final int lineNumber;
    public final int columnNumber;
    public final Node node;
    public final String message;

    /**
     * URL-located error; node is always null.
     */
    public LoadErrorImpl(LoadError.Type type, URL url, 
	int lineNumber, int columnNumber, String message)
    {
	this.type = type;
	this.url = url;
	this.lineNumber = lineNumber;
	this.columnNumber = columnNumber;
	this.node = null;
	this.message = message;
    }

    /**
     * Node-located error; url is null and line and column are -1, meaning unknown.
     */
    public LoadErrorImpl(LoadError.Type type, Node node, String message)
    {
	this.type = type;
	this.url = null;
	this.lineNumber = -1;
	this.columnNumber = -1;
	this.node = node;
	this.message = message;
    }

    public LoadError.Type getErrorType()
    {
	return type;
    }

    public URL getErrorLocation()
    {
	return url;
    }

    public int getErrorLineNumber()
    {
	return lineNumber;
    }

    public int getErrorColumnNumber()
    {
	return columnNumber;
    }

    public Node getNodeInError()
    {
	return node;
    }

    public String getErrorMessage()
    {
	return message;
    }

    /**
     * An element node maps to itself, a document to its root element and any other node to its
     * parent element; returns null when the error has no node.
     */
    public static Element getElementInError(LoadError err)
    {
	Node node = err.getNodeInError();
	if (node == null) {
	    return null;
	}

	Element elem = null;

	switch (node.getType()) {
	case ELEMENT: 
	    elem = (Element) node; 
	    break;
	case DOCUMENT: 
	    elem = ((Document) node).getRootElement(); 
	    break;
	default: 
	    elem = node.getParentElement(); 
	    break;
	}

	return elem;
    }

    public static String format(LoadError err, boolean isWarning)
    {
	StringBuilder buf = new StringBuilder();

	URL url = err.getErrorLocation();
	if (url != null) {
	    buf.append(url);

	    int line = err.getErrorLineNumber();
	    int column = err.getErrorColumnNumber();

	    buf.append(':');
	    if (line > 0) {
		buf.append(line);
	    }

	    buf.append(':');
	    if (column > 0) {
		buf.append(column);
	    }
	} else {
	    Node node = err.getNodeInError();
	    if (node != null) {
		url = node.getSourceURL();
		if (url != null) {
		    buf.append(url);

		    int line = err.getErrorLineNumber();
		    int column = err.getErrorColumnNumber();

		    // Node-located errors carry -1 as their line, so an element's recorded line/column
		    // property is used when present.
		    if (line < 0 && node.getType() == Node.Type.ELEMENT) {
			int[] lineColumn = (int[]) node.getProperty(
			    Constants.LINE_COLUMN_PROPERTY);

			if (lineColumn != null) {
			    line = lineColumn[0];
			    column = lineColumn[1];
			}
		    }

		    buf.append(':');
		    if (line > 0) {
			buf.append(line);
		    }

		    buf.append(':');
		    if (column > 0) {
			buf.append(column);
		    }
		} else {
		    String xpath = node.getXPath();
		    buf.append(xpath);
		}
	    }
	}

	buf.append(':');
	// The label depends on both isWarning and the error type, which selects one of four localized
	// keys.
	String message = (
	    isWarning ? 
	    (err.getErrorType() == LoadError.Type.DOCUMENT_TYPE ? 
	     Msg.msg("documentTypeWarning") : 
	     Msg.msg("inclusionWarning")) : 

	     (err.getErrorType() == LoadError.Type.DOCUMENT_TYPE ? 
	      Msg.msg("documentTypeError") : 
	      Msg.msg("inclusionError")));

	buf.append(message);

	buf.append(": ");
	buf.append(err.getErrorMessage());

	return buf.toString();
    }

    // -----------------------------------------------------------------------
    // Comparator
    // -----------------------------------------------------------------------

    public static final class CompareLoadErrors 
	implements Comparator<LoadError>
    {
	public CompareLoadErrors()
	{}

	/**
	 * Orders document-type errors before inclusion errors. Within one type, errors with two URLs
	 * are ordered by URL text, then line, then column, then message; otherwise they are ordered by
	 * node XPath, then message.
	 */
	public int compare(LoadError o1, LoadError o2)
	{
	    LoadError.Type type1 = o1.getErrorType();
	    LoadError.Type type2 = o2.getErrorType();

	    // Both DOCUMENT_TYPE or both INCLUSION.
	    // --------------------------------------------------------------

	    if (type1 == type2) {
		URL url1 = o1.getErrorLocation();
		Node node1 = o1.getNodeInError();
		if (url1 == null && node1 != null) {
		    url1 = node1.getSourceURL();
		}

		URL url2 = o2.getErrorLocation();
		Node node2 = o2.getNodeInError();
		if (url2 == null && node2 != null) {
		    url2 = node2.getSourceURL();
		}

		if (url1 != null && url2 != null) {
		    if (url1.equals(url2)) {
			// Same URL. 

			int line1 = o1.getErrorLineNumber();
			int column1 = o1.getErrorColumnNumber();

			// Same fallback as in format, but it also applies when the line is 0.
			if (line1 <= 0 && 
			    node1 != null && 
			    node1.getType() == Node.Type.ELEMENT) {

			    int[] lineColumn = (int[]) node1.getProperty(
				Constants.LINE_COLUMN_PROPERTY);

			    if (lineColumn != null) {
				line1 = lineColumn[0];
				column1 = lineColumn[1];
			    }
			}

			int line2 = o2.getErrorLineNumber();
			int column2 = o2.getErrorColumnNumber();

			if (line2 <= 0 && 
			    node2 != null && 
			    node2.getType() == Node.Type.ELEMENT) {

			    int[] lineColumn = (int[]) node2.getProperty(
				Constants.LINE_COLUMN_PROPERTY);

			    if (lineColumn != null) {
				line2 = lineColumn[0];
				column2 = lineColumn[1];
			    }
			}

			if (line1 == line2) {
			    if (column1 == column2) {
				return o1.getErrorMessage().compareTo(
				    o2.getErrorMessage());
			    } else {
				// For example, columns 3 and 7 give -4, so the error at column 3 sorts first.
				return column1 - column2;
			    }
			} else {
			    return line1 - line2;
			}
		    } else {
			// Different URLs. 

			return url1.toExternalForm().compareTo(
			    url2.toExternalForm());
		    }
		} else {
		    // At least one URL is missing: compare nodes. 

		    if (node1 != null && node2 != null) {
			// When a URL is missing, two node errors are ordered by XPath text; if either error
			// lacks a node, only the messages are compared.
			String xpath1 = node1.getXPath();
			String xpath2 = node2.getXPath();

			if (xpath1.equals(xpath2)) {
			    // Same node. 

			    return o1.getErrorMessage().compareTo(
				o2.getErrorMessage());
			} else {
			    // Different node.

			    return xpath1.compareTo(xpath2);
			}
		    } else {
			// No URL, no node. Sorted by messages. 

			return o1.getErrorMessage().compareTo(
			    o2.getErrorMessage());
		    }
		}
	    }

	    // Different failures type.
	    // -----------------------------------------------------------------

	    return (type1 == LoadError.Type.DOCUMENT_TYPE ? -1 : 1);
	}
    }

    public static final CompareLoadErrors COMPARE_LOAD_ERRORS = 
	new CompareLoadErrors();
}
