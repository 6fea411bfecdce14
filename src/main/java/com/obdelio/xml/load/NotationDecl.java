/*
 * Records one NOTATION declaration from a DTD and writes it back in declaration syntax.
 */
package com.obdelio.xml.load;

import java.net.URL;

/** (INTERNAL) NOTATION declaration. */
public final class NotationDecl extends Decl
{
    public final String name;
    public final String publicId;
    public final String systemId;
    public final URL baseURL;

    public NotationDecl(
	String name, String publicId, String systemId, URL baseURL)
    {
	super(Decl.Type.NOTATION);
	this.name = name;
	this.publicId = publicId;
	this.systemId = systemId;
	this.baseURL = baseURL;
    }

    /**
     * Writes "<!NOTATION", the name and the external ID built from publicId and systemId; baseURL
     * is kept but not written.
     */
    public void toString(StringBuilder buf)
    {
	buf.append("<!NOTATION ");
	buf.append(name);
	buf.append(' ');
	appendExternalId(publicId, systemId, buf);
	buf.append('>');
    }
}
