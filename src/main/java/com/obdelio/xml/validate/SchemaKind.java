package com.obdelio.xml.validate;

/**
 * Specifies the kind of a schema.
 */
public enum SchemaKind {
    /**
     * No schema associated with a document.
     */
    NONE,

    /**
     * A DTD-based schema.
     */
    DTD,

    /**
     * A W3C XML Schema.
     */
    WXS,

    /**
     * A RELAX NG schema.
     */
    RNG;

    /**
     * NONE has no label of its own and falls to the default, giving "???".
     */
    public String toString() {
	String s;

	switch (this) {
	case DTD:
	    s = "DTD";
	    break;
	case WXS:
	    s = "W3C XML Schema";
	    break;
	case RNG:
	    s = "RELAX NG schema";
	    break;
	default:
	    s = "???";
	    break;
	}

	return s;
    }
}
