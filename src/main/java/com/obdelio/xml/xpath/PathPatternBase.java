/*
 * Base for single path patterns, whose only alternative is the pattern itself.
 */
package com.obdelio.xml.xpath;

abstract class PathPatternBase implements PathPattern
{
    PathPatternBase()
    {}

    public Pattern[] getAlternatives()
    {
        // A new array is built on each call, so callers may modify it.
        return new Pattern[] { this };
    }
}
