package com.obdelio.xml.doc;

/** Signals an error related to an {@link Inclusion}.
*/
public class InclusionException extends Exception
{
    /**
     * Carries only a message; the other constructors also keep the underlying cause.
     */
    public InclusionException(String message) {
	super(message);
    }

    public InclusionException(String message, Throwable cause) {
	super(message, cause);
    }

    public InclusionException(Throwable cause) {
	super(cause);
    }
}
