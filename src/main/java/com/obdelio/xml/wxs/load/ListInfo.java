/*
 * Holds only what Info provides, linked to its parent.
 */
package com.obdelio.xml.wxs.load;

/**
 * @exclude
 */
final class ListInfo extends Info {
    public ListInfo(Info parent) {
        super(parent);
    }
}
