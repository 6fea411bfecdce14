/*
 * Holds one facet's int code, its raw string value and its fixed flag, all set at construction.
 */
package com.obdelio.xml.wxs.load;

final class FacetInfo extends Info
{
    public int facet;
    public String value;
    public boolean fixed;

    public FacetInfo(Info parent, int facet, String value, boolean fixed)
    {
        super(parent);

        this.facet = facet;
        this.value = value;
        this.fixed = fixed;
    }
}
