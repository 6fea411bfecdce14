/*
 * Holds one CSS rule: a selector string plus a table mapping declaration names to values.
 * Declarations come from a style string split by the toxhtml Util, from single setProperty calls,
 * or from another rule via merge, in which incoming values overwrite existing ones. toString
 * prints the declarations sorted, one per indented line, so the output does not depend on
 * insertion order.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.KeyValuePair;
import com.obdelio.util.LinearHashtable;

import java.util.Arrays;
import java.util.Iterator;

final class CSSRule
{
    public final String selector;

    public final LinearHashtable<String, String> properties;

    public static final CSSRule[] EMPTY_LIST = new CSSRule[0];

    public CSSRule(String selector)
    {
        this.selector = selector;
        properties = new LinearHashtable<>();
    }

    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public String setProperty(String name, String value)
    {
        // Passing a null value removes the declaration instead of storing a null value.
        if (value == null) {
            return properties.remove(name);
        } else {
            return properties.put(name, value);
        }
    }
    
    public boolean setProperties(String styles)
    {
        return addProperties(
            com.obdelio.w2x.docx.toxhtml.Util.splitStyleProps(styles),
            properties);
    }
    
    /**
     * Each entry must have the form name: value, with both parts non-empty after trimming. The
     * first bad entry stops the loop and returns false, but entries before it are already stored.
     * For example, ["color: red", "bad"] stores color and returns false. Splitting happens at the
     * first colon, so "background: url(a:b)" keeps "url(a:b)" as the value.
     */
    public static boolean addProperties(String[] props,
                                        LinearHashtable<String, String> set)
    {
        for (String s : props) {
            int colon = s.indexOf(':');
            
            if (colon <= 0) {
                return false;
            }
            
            String name = s.substring(0, colon).trim();
            String value = s.substring(colon + 1).trim();
            
            if (name.length() <= 0 || value.length() <= 0) {
                return false;
            }
            
            set.put(name, value);
        }
        
        return true;
    }
    
    public void merge(CSSRule rule)
    {
        Iterator it = rule.properties.entries();

        while (it.hasNext()) {
            KeyValuePair pair = (KeyValuePair) it.next();
            properties.put((String) pair.key, (String) pair.value);
        }
    }

    public void clearProperties()
    {
        properties.clear();
    }

    @Override public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb);

        return sb.toString();
    }

    public void toString(StringBuilder sb)
    {
        sb.append(selector);
        sb.append(" {\n");
        toString(properties, '\n', sb);
        sb.append("\n}");
    }

    public static void toString(LinearHashtable<String, String> set,
                                char separator, StringBuilder sb)
    {
        // Each declaration is formatted as "name: value" and the strings are sorted whole, so the
        // order follows full string comparison.
        String[] a = new String[set.size()];

        int n = 0;
        {
            StringBuilder tmp = new StringBuilder();
            Iterator it = set.entries();

            while (it.hasNext()) {
                KeyValuePair pair = (KeyValuePair) it.next();

                tmp.setLength(0);
                tmp.append((String) pair.key);
                tmp.append(": ");
                tmp.append((String) pair.value);

                a[n++] = tmp.toString();
            }
        }

        if (n > 1) {
            Arrays.sort(a);
        }

        // Only a newline separator indents the declarations. Any other separator keeps them on one
        // line; for example, ' ' gives "color: red; margin: 0;".
        boolean lineBreaks = (separator == '\n');

        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                sb.append(separator);
            }

            if (lineBreaks) {
                sb.append("    ");
            }

            sb.append(a[i]);
            sb.append(';');
        }
    }
}
