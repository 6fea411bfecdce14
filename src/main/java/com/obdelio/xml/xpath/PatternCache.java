/*
 * Process-wide cache of compiled java.util.regex patterns, keyed by expression string and option
 * flags. A lookup reuses one mutable probe entry as its key, so the whole body of get runs under
 * the cache lock. On a miss the pattern is compiled, stored, and then returned.
 */
package com.obdelio.xml.xpath;

import java.util.HashMap;
import java.util.regex.PatternSyntaxException;

final class PatternCache
{
    /**
     * Used as both key and value: equality and hash depend only on regexp and options, never on
     * pattern.
     */
    private static final class Entry
    {
        // key:
        public String regexp;
        public int options;

        // value:
        public java.util.regex.Pattern pattern;

        public Entry(String regexp, int options,
                     java.util.regex.Pattern pattern)
        {
            this.regexp  = regexp;
            this.options = options;
            this.pattern = pattern;
        }

        public int hashCode()
        {
            return regexp.hashCode() ^ options;
        }

        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof Entry) {
                Entry e = (Entry) obj;
                return regexp.equals(e.regexp) && options == e.options;
            } else {
                return false;
            }
        }
    }

    private static HashMap<Entry,Entry> cache = new HashMap<Entry,Entry>();
    /**
     * Shared lookup key that is overwritten on every call, so it may only be touched while holding
     * the cache lock.
     */
    private static Entry probe = new Entry(null, 0, null);

    private PatternCache()
    {}

    public static java.util.regex.Pattern get(String regexp, int options)
        throws EvalException
    {
        synchronized (cache) {
            probe.regexp  = regexp;
            probe.options = options;
            Entry entry = cache.get(probe);
            if (entry == null) {
                java.util.regex.Pattern pattern = null;

                try {
                    pattern = java.util.regex.Pattern.compile(regexp, options);

                } catch (PatternSyntaxException e) {
                    // A syntax error surfaces as EvalException and nothing is cached, so the same
                    // bad expression is compiled and fails again on each call.
                    throw new EvalException("invalid pattern '" + regexp +
                        "': " + e.getMessage());
                }

                entry = new Entry(regexp, options, pattern);
                // The entry serves as its own key, so later probes with equal regexp and options
                // find it. Entries are never removed, so the map grows with each distinct pair.
                cache.put(entry, entry);
            }

            return entry.pattern;
        }
    }
}
