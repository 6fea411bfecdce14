/*
 * Holds an external unparsed entity declaration, adding the notation name to the external entity
 * fields, and writes it back as DTD markup through toString(StringBuilder).
 */
package com.obdelio.xml.load;

import java.net.URL;

/**
 * Representation of an external unparsed entity declaration.
*/
public final class UnparsedEntityDecl extends ExternalEntityDecl
{
    public final String notationName;

    public UnparsedEntityDecl(String name,
                              String publicId, String systemId, URL sourceURL,
                              String notationName, String xml)
    {
        super(Decl.Type.UNPARSED_ENTITY,
              name, publicId, systemId, sourceURL, xml);

        this.notationName = notationName;
    }

    public void toString(StringBuilder buf)
    {
        // <!ENTITY % name SYSTEM "uri" NDATA notationName>
        // <!ENTITY name SYSTEM "uri" NDATA notationName>

        buf.append("<!ENTITY ");

        // A leading '%' marks a parameter entity and is written apart from the name, so "%img"
        // gives "<!ENTITY % img".
        if (name.charAt(0) == '%') {
            buf.append("% ");
            buf.append(name.substring(1));
        } else
            buf.append(name);

        buf.append(' ');

        appendExternalId(publicId, systemId, buf);

        buf.append(" NDATA ");
        buf.append(notationName);

        buf.append('>');
    }
}
