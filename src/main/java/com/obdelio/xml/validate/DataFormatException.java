package com.obdelio.xml.validate;

/**
 * Thrown by {@link DataType#parseData DataType.parseData}.
 */
public class DataFormatException extends Exception {
    /**
     * Constructs a new <code>DataFormatException</code> with <code>null</code> 
     * as its error detail message.
     */
    public DataFormatException() {
	// The detail message and the cause are both null.
	super();
    }

    /**
     * Constructs a new <code>DataFormatException</code> with the specified 
     * detail message. 
     */
    public DataFormatException(String message) {
	super(message);
    }

    /**
     * Constructs a new <code>DataFormatException</code> with the specified 
     * detail message and cause.
     */
    public DataFormatException(String message, Exception cause) {
	// Both the message and the cause are kept; getCause returns the given exception.
	super(message, cause);
    }

    /**
     * Constructs a new <code>DataFormatException</code> with the specified 
     * cause.
     */
    public DataFormatException(Exception cause) {
	super(cause);
    }
}

// end of DataFormatException.java
