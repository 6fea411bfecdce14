package com.obdelio.xml.wxs.datatype;

/**
 * Base type for all the non-string primitive data types.
 */
public abstract class NonStringType extends DataType {
    protected NonStringType() {
		// whiteSpace is collapse and marked fixed (bit 0x20), so no derived non-string type can
		// change it.
		facets |= 0x20;
		whiteSpace = DataType.WhiteSpace.COLLAPSE;

        fixedFacets = fixedFacets|0x20;
    }
}
