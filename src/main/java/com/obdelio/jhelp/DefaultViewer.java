package com.obdelio.jhelp;

import java.awt.Component;
import java.net.URI;

/**
 * Used to display files and web pages.
 */
public interface DefaultViewer {
    /**
     * Opens the specified URI.
     * 
     * @param uri
     *            The URI to be opened. Never null.
     * @param frameComponent
     *            Component identifying the frame in which a possible popup
     *            (e.g. an alert box), should be displayed.
     *            May be null.
     */
    public void open(URI uri, Component frameComponent);
}
