package com.obdelio.xml.wxs.datatype;

/**
 * Signals that a type is incorrect because of one or more facets.
 */
public class InvalidTypeException extends Exception {
    private String constraint;

    /**
     * The constraint is a schema constraint code such as "cos-list-of-atomic", kept apart from the
     * localized message.
     */
    public InvalidTypeException(String constraint, String message) {
        super(message);
        this.constraint = constraint;
    }

    public String getConstraint() {
        return constraint;
    }
}
