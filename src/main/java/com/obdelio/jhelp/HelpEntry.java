/*
 * Describes one help system listed in the browser's combo box: its title, which toString returns
 * for display, its root page URI and whether it is the main help system. A parent location is
 * derived from the URI once, at construction, and the browser compares it with the current page to
 * pick the matching entry. Equality and hashing use the title and URI only. Ordering puts the main
 * entry first, then sorts by title.
 */
package com.obdelio.jhelp;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URIComponent;

import java.net.URI;

final class HelpEntry implements Comparable<HelpEntry> {
    // ---------------------------------------------------------------------
    // Instance variables
    // ---------------------------------------------------------------------

    public final String title;

    /**
     * Null for the browser's "-" placeholder. parentLocation is then null too, so the placeholder
     * never matches a page.
     */
    public final URI uri;
    // True for the entry of the main help system, which sorts first.
    public final boolean isMainHelpEntry;

    // Computed from uri.
    public final String parentLocation;

    public static final HelpEntry[] EMPTY_LIST = new HelpEntry[0];

    // ---------------------------------------------------------------------
    // Instance initializer
    // ---------------------------------------------------------------------

    public HelpEntry(String title, URI uri, boolean isMainHelpEntry) {
	// Checked only when assertions are enabled. A null title would otherwise fail later in
	// hashCode, equals or compareTo.
	assert(title != null);

	this.title = title;
	this.uri = uri;
	this.isMainHelpEntry = isMainHelpEntry;

	if(uri != null) {
	    String parentLocation = uri.normalize().toASCIIString();
	    // A normalized URI ending in "/" is already a directory and is kept. Any other URI is cut
	    // back to its parent path.
	    if(!parentLocation.endsWith("/")) {
		parentLocation = URIComponent.getRawParentPath(parentLocation);
	    }
	    this.parentLocation = parentLocation;
	} else {
	    this.parentLocation = null;
	}
    }

    // ---------------------------------------------------------------------
    // Overriding Object
    // ---------------------------------------------------------------------

    public int hashCode() {
	// Uses only the two fields that equals compares, so entries that are equal get equal hash
	// codes.
	int hashCode = title.hashCode();

	if(uri != null) {
	    hashCode ^= uri.hashCode();
	}

	return hashCode;
    }

    public boolean equals(Object obj) {
	if(obj == null || !(obj instanceof HelpEntry)) {
	    return false;
	}

	HelpEntry other = (HelpEntry)obj;

	return this.title.equals(other.title) && 
	    ObjectUtil.equals(this.uri, other.uri);
    }

    public String toString() {
	return title;
    }

    // ---------------------------------------------------------------------
    // Implementing Comparable interface
    // ---------------------------------------------------------------------

    public int compareTo(HelpEntry that) {
	// Entries with the same flag sort by case-sensitive title order. Otherwise the main entry
	// comes first, so a main entry titled "Zeta" precedes a non-main entry titled "Alpha".
	if(this.isMainHelpEntry == that.isMainHelpEntry) {
	    return this.title.compareTo(that.title);
	}

	return this.isMainHelpEntry ? -1 : 1;
    }
}
