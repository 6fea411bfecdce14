package com.obdelio.xml.load;

import com.obdelio.xml.doc.Node;

import java.net.URL;

/** 
 * Error reported while loading a document, either when its document type
 * cannot be loaded or when an inclusion fails. When available,
 * {@link #getErrorLocation} or {@link #getNodeInError} gives the location
 * of the error in the source document.
 * <p>
 * See also: {@link LoadDocument}, {@link DocumentLoader}.
 */
public interface LoadError
{
    /** Identifier for the (internal) type of load error. */
    public enum Type {
	/** An error occurred while loading the document type. */
	DOCUMENT_TYPE,

	/** An error occurred while loading an included document. */
	INCLUSION
    }

    /** Returns the (internal) type of this error. */
    Type getErrorType();

    /** Returns the URL of the document where this error occurred,
     * if available, null otherwise. */
    URL getErrorLocation();

    /** Returns the line in the source document where this error occurred.
     * Line number start at 1. -1 means: the line at which this error occurred
     * is unknown. */
    int getErrorLineNumber();

    /** Returns the column in the source document where this error occurred.
     * Column number start at 1. -1 means: the column at which this error 
     * occurred is unknown. */
    int getErrorColumnNumber();

    /** Returns the node in the document being loaded at which this error 
     * occurred, when available, null otherwise. */
    Node getNodeInError();

    /** Returns the message describing this error. */
    String getErrorMessage();
}
