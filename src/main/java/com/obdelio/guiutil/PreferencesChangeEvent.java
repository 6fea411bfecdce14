package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.util.EventObject;

/**
 * An event that occurs when some {@link Preferences} have been
 * edited by a {@link PreferencesEditor}.
 */
public class PreferencesChangeEvent extends EventObject {
    /**
     * One entry per sheet whose validated values differ from the edited preferences; fields are
     * public and mutable.
     */
    public static final class Change {
        /**
         * The name of the sheet (see {@link PreferencesSheet}) whose
         * preferences have changed.
         */
        public String sheetName;

        /**
         * The preferences which have changed.
         */
        public Preferences changedPreferences;

        public Change(String sheetName, Preferences changedPreferences) {
            this.sheetName = sheetName;
            this.changedPreferences = changedPreferences;
        }
    }

    private Preferences editedPreferences;
    private Change []changes;

    public PreferencesChangeEvent(PreferencesEditor source,
				  Preferences editedPreferences) {
        super(source);
        this.editedPreferences = editedPreferences;
        // Starts empty so getChanges never returns null, even when no sheet changed.
        changes = new Change[0];
    }

    /**
     * Adds information about changed preferences. This method is used
     * internally by a {@link PreferencesEditor} to add to this event
     * information about changed preferences and is not intended for
     * general use.
     *
     * @param sheetName the name of the sheet whose preferences have changed.
     *
     * @param changedPreferences the preferences which have changed.
     */
    public void addChange(String sheetName, Preferences changedPreferences) {
        // Grows the array by one per call, so the order of changes is the order in which addChange
        // was called.
        Change []tmp = new Change[changes.length+1];
        System.arraycopy(changes, 0, tmp, 0, changes.length);
        tmp[changes.length] = new Change(sheetName, changedPreferences);
        changes = tmp;
    }

    /**
     * Returns the edited preferences.
     * In case of change event originating
     * from a {@link PreferencesEditor}, this is typically the
     * {@link Preferences} which have been passed to the editor's
     * {@link PreferencesEditor#edit edit} method.
     *
     * @return the edited preferences.
     */
    public Preferences getEditedPreferences() {
        return editedPreferences;
    }

    /**
     * Returns the changes, one per sheet whose preferences have changed.
     *
     * @return an array of <code>Change</code> objects.
     *
     * @see #getEditedPreferences
     * @see Change
     * @see PreferencesSheet
     */
    public Change[] getChanges() {
        // Returns the internal array itself, so a listener that writes into it alters what later
        // listeners and mergeChanges see.
        return changes;
    }

    /**
     * Convenience method for merging all the changed preferences with
     * the edited preferences. After calling this method, the preferences
     * passed to this event's constructor have also been updated with the
     * changes.
     *
     * @see #getChanges
     */
    public void mergeChanges() {
        // Applied in array order, so when two sheets carry the same key, the later change
        // overwrites the earlier one.
        for (int i = 0; i < changes.length; ++i) {
            editedPreferences.putAll(changes[i].changedPreferences);
        }
    }
}
