/*
 * Base for entity declarations, holding the name and origin text; subclasses override the
 * character-entity flag and URL, which default here to false and null.
 */
package com.obdelio.xml.load;

import java.net.URL;

/**
 * ENTITY declaration.
 */
public abstract class EntityDecl extends Decl
{
    /**
     * Name of entity.
     */
    public final String name;

    /**
     * Origin of this declaration.
     */
    public final String origin;

    protected EntityDecl(Decl.Type type, String name, String origin)
    {
	super(type);
	this.name = name;
	this.origin = origin;
    }

    public boolean isParameterEntity()
    {
	// A leading '%' marks a parameter entity, so the name must be non-empty.
	return name.charAt(0) == '%';
    }

    public boolean isCharEntity()
    {
	return false;
    }

    public URL getURL()
    {
	return null;
    }
}
