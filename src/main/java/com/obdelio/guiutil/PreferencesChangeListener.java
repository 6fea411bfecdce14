package com.obdelio.guiutil;

import java.util.EventListener;

/**
 * The listener interface for receiving {@link PreferencesChangeEvent
 * PreferencesChangeEvent} objects.
 */
public interface PreferencesChangeListener extends EventListener {
    /**
     * Invoked when some preferences have been changed.
     *
     * @param event the {@link PreferencesChangeEvent PreferencesChangeEvent}
     * received from a {@link PreferencesEditor PreferencesEditor} for which
     * this listener is registered.
     *
     * @see PreferencesEditor#addPreferencesChangeListener
     * @see PreferencesEditor#removePreferencesChangeListener
     */
    void preferencesChange(PreferencesChangeEvent event);
}
