/*
 * Defines the XML Schema token type: a normalized-string type whose whiteSpace facet is COLLAPSE,
 * shared through the BASE singleton.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

public class TokenType extends NormalizedStringType
{
    static public final TokenType BASE =
	new TokenType();

    protected TokenType()
    {
	// whiteSpace facet
	facets |= 0x20;
	whiteSpace = WhiteSpace.COLLAPSE;
    }

    private Object readResolve()
	throws ObjectStreamException
    {
	return (baseType == null) ? BASE : this;
    }

    //--

    public String getDataTypeLabel(NamespaceToPrefixes nsToPrefix)
    {
        return "token";
    }
}
