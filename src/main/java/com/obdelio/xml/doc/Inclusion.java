package com.obdelio.xml.doc;

/** Identifies an inclusion.
*/
public interface Inclusion {
    /** Returns the clipboard form of this <code>Inclusion</code>.
    */
    String toClipboardForm();
}
