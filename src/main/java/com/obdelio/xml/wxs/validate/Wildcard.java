/*
 * Pairs a name matcher with a processContents mode for wildcard content; the three constants
 * accept any name under the strict, lax and skip modes.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;

public final class Wildcard implements Serializable {
    public enum ProcessContents {
	UNSPECIFIED, STRICT, LAX, SKIP;

	/**
	 * Gives the schema keyword for a mode; UNSPECIFIED has none and prints '???'.
	 */
	public String toString() {
	    String s;
	    
	    switch (this) {
	    case STRICT: s = "strict"; break;
	    case LAX:    s = "lax";    break;
	    case SKIP:   s = "skip";   break;
	    default:     s = "???";   break;
	    }

	    return s;
	}
    }

    public static final Wildcard ANY_STRICT = 
	new Wildcard(NameWildcard.ANY, ProcessContents.STRICT);
    public static final Wildcard ANY_LAX = 
	new Wildcard(NameWildcard.ANY, ProcessContents.LAX);
    public static final Wildcard ANY_SKIP = 
	new Wildcard(NameWildcard.ANY, ProcessContents.SKIP);

    public final NameWildcard nameWildcard;
    public final ProcessContents processContents;

    public Wildcard(NameWildcard nameWildcard, ProcessContents processContents) {
	this.nameWildcard = nameWildcard;
	this.processContents = processContents;
    }

    /**
     * Matching looks only at the name and ignores processContents.
     */
    public boolean match(Name name) {
	return nameWildcard.match(name);
    }

    // --- Object

    @Override
    public int hashCode() {
	// Hashes only the name part, so wildcards differing just in mode share a hash but stay
	// unequal, which is consistent with equals.
	return nameWildcard.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == null || !(obj instanceof Wildcard)) {
	    return false;
	}

	Wildcard w = (Wildcard) obj;

	return nameWildcard.equals(w.nameWildcard) &&
	    processContents == w.processContents;
    }
}
