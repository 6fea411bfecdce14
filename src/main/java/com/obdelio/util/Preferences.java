package com.obdelio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Preferences of an application: string values stored by key, with typed
 * getters and setters. A list of strings is stored as a single value, its
 * items being quoted as needed and separated by spaces (see
 * {@link StringUtil#joinArguments}).
 */
public class Preferences
{
    /**
     * The stored values.
     */
    public Properties properties = new Properties();

    public Preferences()
    {
    }

    /**
     * Loads the preferences stored in <code>file</code>, a Java properties
     * file, adding them to those of this object.
     *
     * @return true if the file has been loaded; false if it could not be
     * read
     */
    public boolean load(File file)
    {
        try (InputStream in = new FileInputStream(file)) {
            // Keys present in the file replace those already held. Other keys are kept.
            properties.load(in);
            return true;
        } catch (IOException e) {
            // A missing file is reported through an IOException too, so it also gives false.
            return false;
        }
    }

    /**
     * Returns all the preferences as an array where each key is followed by
     * its value: k0, v0, k1, v1... Keys are sorted.
     */
    public String[] getAll()
    {
        // stringPropertyNames skips entries whose key or value is not a String, which the public
        // properties field allows.
        TreeSet<String> keys = new TreeSet<String>(properties.stringPropertyNames());
        // Two slots per key: 3 keys give 6 items.
        String[] all = new String[2 * keys.size()];
        int i = 0;
        for (String key : keys) {
            all[i++] = key;
            all[i++] = properties.getProperty(key);
        }
        return all;
    }

    /**
     * Adds all the preferences of <code>other</code>, replacing those having
     * the same keys.
     */
    public void putAll(Preferences other)
    {
        properties.putAll(other.properties);
    }

    public void remove(String key)
    {
        properties.remove(key);
    }

    // -----------------------------------------------------------------------

    public String getString(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public void putString(String key, String value)
    {
        properties.setProperty(key, value);
    }

    /**
     * Returns the boolean value of <code>key</code>: true for "true" and
     * "yes", false for "false" and "no" (in any case);
     * <code>defaultValue</code> if the key is absent or has another value.
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            // Trimming makes " Yes " count as true. Any other text, such as "1", gives
            // defaultValue.
            value = value.trim();
            if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
                return true;
            }
            if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
                return false;
            }
        }
        return defaultValue;
    }

    public void putBoolean(String key, boolean value)
    {
        properties.setProperty(key, Boolean.toString(value));
    }

    /**
     * Returns the integer value of <code>key</code>;
     * <code>defaultValue</code> if the key is absent, is not an integer or
     * is outside <code>min</code>..<code>max</code>.
     */
    public int getInt(String key, int min, int max, int defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                // A value too large for an int, such as "3000000000", throws NumberFormatException
                // and gives defaultValue. min and max are inclusive.
                int i = Integer.parseInt(value.trim());
                if (i >= min && i <= max) {
                    return i;
                }
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public void putInt(String key, int value)
    {
        properties.setProperty(key, Integer.toString(value));
    }

    /**
     * Returns the list of strings of <code>key</code>;
     * <code>defaultValue</code> if the key is absent. An empty value gives
     * an empty list.
     */
    public String[] getStrings(String key, String[] defaultValue)
    {
        String value = properties.getProperty(key);
        // A present but empty or blank value gives an empty array, not defaultValue.
        return (value == null) ? defaultValue : StringUtil.splitArguments(value);
    }

    public void putStrings(String key, String[] value)
    {
        // Empty items are written as "" so they come back from getStrings.
        properties.setProperty(key, StringUtil.joinArguments(value));
    }
}
