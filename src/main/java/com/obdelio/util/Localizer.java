package com.obdelio.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the localized messages of a package. They are read from the
 * resource bundle <code><i>package</i>.Messages</code>, where
 * <i>package</i> is the package of the class passed to the constructor,
 * and formatted with {@link MessageFormat}: <code>{0}</code>,
 * <code>{1}</code>... are replaced by the arguments and a literal
 * apostrophe is written <code>''</code>.
 */
public final class Localizer
{
    private final ResourceBundle bundle;

    public Localizer(Class<?> cls)
    {
        ResourceBundle b = null;
        try {
            b = ResourceBundle.getBundle(cls.getPackageName() + ".Messages",
                                         Locale.getDefault(),
                                         cls.getClassLoader());
        } catch (MissingResourceException e) {
            // msg then returns the keys.
        }
        // If the bundle could not be found, bundle stays null and every msg returns its key.
        bundle = b;
    }

    /**
     * Returns the message having the specified key; the key itself if there
     * is no such message.
     */
    public String msg(String key)
    {
        // The empty array still sends the pattern through MessageFormat, so '' gives one
        // apostrophe here as it does with arguments.
        return msg(key, ObjectUtil.NO_OBJECTS);
    }

    /**
     * Returns the message having the specified key, with its arguments
     * replaced by <code>values</code>; the key itself if there is no such
     * message.
     */
    public String msg(String key, Object... values)
    {
        String pattern = null;
        if (bundle != null) {
            try {
                // A key absent from the bundle is not an error. Its key is returned unformatted.
                pattern = bundle.getString(key);
            } catch (MissingResourceException e) {
            }
        }
        if (pattern == null) {
            return key;
        }

        // The locale only affects how numbers and dates among the values are written.
        return new MessageFormat(pattern, Locale.getDefault()).format(values);
    }
}
