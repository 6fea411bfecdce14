package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * A problem found during validation.
 */
public interface Diagnostic {
    /**
     * Value returned by {@link #getDiagnosticDetailId 
     * getDiagnosticDetailId()} in case of an ID value conflict.
     */
    static final String DUPLICATE_ID = "DUPLICATE_ID";

    /**
     * Value returned by {@link #getDiagnosticDetailId 
     * getDiagnosticDetailId()} in case of an ID value conflict.
     */
    static final String ORIGINAL_ID = "ORIGINAL_ID";

    /**
     * Value returned by {@link #getDiagnosticDetailId 
     * getDiagnosticDetailId()} in case of an id-reference whose 
     * referred-to {@link Element Element} does not exist.
     */
    static final String BROKEN_IDREF = "BROKEN_IDREF";

    /**
     * Value returned by {@link #getDiagnosticDetailId 
     * getDiagnosticDetailId()} in case of two anchors
     * with the same name.
     *
     * @see #ORIGINAL_ANCHOR
     */
    static final String DUPLICATE_ANCHOR = "DUPLICATE_ANCHOR";

    /**
     * Value returned by {@link #getDiagnosticDetailId 
     * getDiagnosticDetailId()} in case of two anchors
     * with the same name.
     *
     * @see #DUPLICATE_ANCHOR
     */
    static final String ORIGINAL_ANCHOR = "ORIGINAL_ANCHOR";

    /**
     * Value returned by {@link #getDiagnosticDetailId 
     * getDiagnosticDetailId()} in case of a broken link.
     */
    static final String BROKEN_LINK = "BROKEN_LINK";

    /**
     * Value returned by {@link #getDiagnosticDetailId 
     * getDiagnosticDetailId()} in case of a bad attribute name.
     */
    static final String BAD_ATTRIBUTE_NAME = "BAD_ATTRIBUTE_NAME";

    /**
     * Returns the {@link Element Element} involved in this problem.
     */
    Element getDiagnosedElement();

    /**
     * Returns the localized message associated with this diagnostic.
     */
    String getDiagnosticMessage();

    /**
     * Returns the severity associated with this diagnostic.
     */
    Severity getDiagnosticSeverity();

    /**
     * Returns a textual identification of the detail of this diagnostic.
     */
    String getDiagnosticDetailId();

    /**
     * Returns values associated with this diagnostic's detail.
     */
    Object[] getDiagnosticDetailValues();

    /**
     * The severity of a diagnostic.
     */
    public static enum Severity {
	/**
	 * Not a problem.
	 */
	NONE, 

	/**
	 * An invalid reference.
	 */
	INVALID_REFERENCE, 

	/**
	 * A semantic warning.
	 */
	SEMANTIC_WARNING, 

	/**
	 * A semantic error.
	 */
	SEMANTIC_ERROR, 

	/**
	 * Data which does not conform to its {@link DataType DataType}.
	 */
	INVALID_DATA, 

	/**
	 * A {@link Structure Structure} which is not valid.
	 */
	INVALID_STRUCTURE;

	/**
	 * Returns the localized name associated with this severity.
	 */
	public String toString() {
	    // NONE has no message key and, like any value not listed, is shown as "???".
	    switch (this) {
	        case INVALID_REFERENCE:
		    return Msg.msg("INVALID_REFERENCE");

		case SEMANTIC_WARNING:
	            return Msg.msg("SEMANTIC_WARNING");

		case SEMANTIC_ERROR:
		    return Msg.msg("SEMANTIC_ERROR");

		case INVALID_DATA:
	            return Msg.msg("INVALID_DATA");

	        case INVALID_STRUCTURE:
	            return Msg.msg("INVALID_STRUCTURE");

		default:
	            return "???";
	    }
	}

	/**
	 * Returns the importance of this severity; the greater, the
	 * more important.
	 */
	public int getImportance() {
	    // The importance follows declaration order, so NONE is 0 and INVALID_STRUCTURE is 5;
	    // reordering the constants changes how diagnostics sort.
	    return ordinal();
	}
    }
}

// end of Diagnostic.java
