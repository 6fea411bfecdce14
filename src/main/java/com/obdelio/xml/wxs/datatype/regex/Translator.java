package com.obdelio.xml.wxs.datatype.regex;

/**
 * Translates the regular expressions of W3C XML Schema (pattern facets) to
 * the syntax of <code>java.util.regex</code>.
 * <p>
 * The work is done by the translator of the Jing library.
 */
public final class Translator
{
    private Translator()
    {
    }

    /**
     * Returns the java.util.regex equivalent of specified XML Schema regular
     * expression. The result is implicitly anchored when used with
     * <code>Matcher.matches</code>.
     *
     * @exception RegexSyntaxException if <code>regex</code> is invalid
     */
    public static String translate(String regex)
        throws RegexSyntaxException
    {
        try {
            return com.thaiopensource.datatype.xsd.regex.java.Translator
                .translate(regex);
        } catch (com.thaiopensource.datatype.xsd.regex.RegexSyntaxException e) {
            throw new RegexSyntaxException(e.getMessage());
        }
    }
}
