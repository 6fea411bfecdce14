/*
 * Wraps one pattern facet. The source text goes through Translator, is compiled with
 * java.util.regex, and is compiled again after deserialization. matches tests whole strings
 * against it. Equality and hashing use only the source text.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.wxs.datatype.regex.RegexSyntaxException;
import com.obdelio.xml.wxs.datatype.regex.Translator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.regex.PatternSyntaxException;

/**
 * Represents a pattern facet in a W3C XML Schema.
 */
public final class Pattern implements Serializable {
    private final String pattern;

    /**
     * This field is not written to the stream; readObject recompiles it from pattern.
     */
    private transient java.util.regex.Pattern regexp;

    public Pattern(String pattern) {
        this.pattern = pattern;
        regexp = createRegexp(pattern);
    }

    private static java.util.regex.Pattern createRegexp(String pattern) {
        try {
            pattern = Translator.translate(pattern);
            return java.util.regex.Pattern.compile(pattern);
        } catch(RegexSyntaxException e) {
            // Both kinds of syntax failure become IllegalArgumentException carrying only the
            // message. So the constructor and readObject fail the same way on a bad pattern.
            throw new IllegalArgumentException(e.getMessage());
        } catch(PatternSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
		}
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // defaultReadObject must run first so that pattern is set before it is recompiled.
        this.regexp = createRegexp(pattern);
    }

    public boolean matches(String input) {
        // Matcher.matches must consume the entire input, unlike find, so a match inside a longer
        // string does not count.
        return regexp.matcher(input).matches();
    }

	// Object
	// ------------------------------------------------------------------------

    public int hashCode() {
        return pattern.hashCode();
    }

    public boolean equals(Object obj) {
        return (obj != null && (obj instanceof Pattern)) ?
            pattern.equals(((Pattern) obj).pattern) : false;
    }

    public String toString() {
        return pattern;
    }
}
