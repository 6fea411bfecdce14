/*
 * An append-only collector of ValidationError objects backed by a growable array, read back as a
 * trimmed copy or through its newest entry.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;

public final class ValidationErrors {
    public static final ValidationError[] NO_ERRORS = new ValidationError[0];

    private ValidationError[] list;
    private int size;

    public ValidationErrors() {
	list = new ValidationError[10];
	size = 0;
    }

    public ValidationError append(Element element, String constraint, 
	String message) {
	ValidationError error = 
	    new ValidationError(element, constraint, message);
	append(error);
	return error;
    }

    public void append(ValidationError error) {
	// Capacity starts at 10 and doubles when full, so the eleventh append grows it to 20.
	if (size == list.length) {
	    ValidationError[] newList = 
		new ValidationError[2 * list.length];
	    System.arraycopy(list, 0, newList, 0, size);
	    list = newList;
	}

	list[size++] = error;
    }

    public ValidationError[] toArray() {
	ValidationError[] result;

	if (size > 0) {
	    result = new ValidationError[size];
	    System.arraycopy(list, 0, result, 0, size);
	} else {
	    // An empty collector returns the shared NO_ERRORS array instead of allocating.
	    result = NO_ERRORS;
	}

	return result;
    }

    public ValidationError getLast() {
	return (size > 0) ? list[size - 1] : null;
    }

    /**
     * Replaces the newest entry and needs at least one earlier append, since size - 1 is -1 when
     * empty.
     */
    public void setLast(ValidationError error) {
	list[size - 1] = error;
    }
}
