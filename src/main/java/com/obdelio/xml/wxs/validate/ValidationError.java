/*
 * An immutable record of one schema-validation failure, exposing its element, message and
 * constraint code through the Diagnostic interface.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;

public final class ValidationError implements Diagnostic {
    public final Element element;
    public final String constraint;
    public final String message;
    /**
     * Package-visible and null unless code in this package sets them; the detail getters return
     * them as is.
     */
    String detailId;
    Object[] detailValues;

    public ValidationError(Element element, String constraint, String message) {
	this.element = element;
	this.constraint = constraint;
	this.message = message;
    }

    // --- Diagnostic

    public Element getDiagnosedElement() {
	return element;
    }

    public String getDiagnosticMessage() {
	// With a constraint, the message gets a suffix, for example 'bad value [cvc-type.3.1.3]'.
	if (constraint != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(message);
            sb.append(" [");
            sb.append(constraint);
            sb.append(']');

	    return sb.toString();
	} else {
	    return message;
	}
    }

    public Severity getDiagnosticSeverity() {
	if (constraint == null) {
	    return Severity.INVALID_STRUCTURE;
	}

	// Severity is chosen from the constraint code: identity codes are reference errors, the listed
	// data codes and any cvc-attribute code are data errors, and all others, including a missing
	// code, are structural.
	if (constraint.startsWith("cvc-id") ||
	  constraint.startsWith("cvc-identity-constraint")) {
	    return Severity.INVALID_REFERENCE;
	} else if (constraint.equals("cvc-type.3.1.3") || 
	  constraint.equals("cvc-elt.5.2.2.2")  || 
	  constraint.equals("cvc-complex-type.2.2") ||
	  constraint.startsWith("cvc-attribute")) {
	    return Severity.INVALID_DATA;
	} else {
	    return Severity.INVALID_STRUCTURE;
	}
    }

    public String getDiagnosticDetailId() {
	return detailId;
    }

    public Object[] getDiagnosticDetailValues() {
	return detailValues;
    }
}
