/*
 * Shared behaviour for patterns that match a data value. They are never nullable, and any text
 * derives them to the empty pattern. They report DATA content and become notAllowed once
 * attributes are stripped. Each one expands to a single text item.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.TextItem;

import java.util.IdentityHashMap;

/**
 * Base class of the patterns matching data.
 */
abstract class AnyDataPattern extends Pattern {

    protected AnyDataPattern() {
        super(false);
    }

    public Pattern textDeriv(boolean firstCall, Builder builder) {
        return EmptyPattern.INSTANCE;
    }

    public Pattern textDeriv(Builder builder) {
        return EmptyPattern.INSTANCE;
    }

    protected ContentType scan(
	PatternStack stack,
	IdentityHashMap<AttributeField, Boolean> knownAttributes,
	IdentityHashMap<ElementField, Boolean> knownElements) {

        return ContentType.DATA;
    }

    protected Pattern withoutAttributes(Builder builder) {
        return NotAllowedPattern.INSTANCE;
    }

    protected Pattern findDataPattern() {
	return this;
    }

    protected int getComplexity(boolean element) {
        return 2;
    }

    protected boolean expand(int flags, ItemList list) {
        // The text item is appended only when the list does not already end with it, so adjacent
        // data patterns collapse into one item; an empty list always gets one.
        if (list.size == 0 || list.list[list.size - 1] != TextItem.INSTANCE) {
            list.add(TextItem.INSTANCE);
        }
        return true;
    }
}
