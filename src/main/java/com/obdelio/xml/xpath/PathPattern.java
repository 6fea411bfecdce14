package com.obdelio.xml.xpath;

/**
 * Matches a {@link XNode} to an XSLT pattern, an extended form of
 * XPath expressions.
 * <p>
 */
public interface PathPattern extends Pattern
{
    /**
     * Returns alternative path patterns.
     * <p>
     * @return the alternatives; at least one pattern.
     */
    public Pattern[] getAlternatives();
}
