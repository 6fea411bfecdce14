/*
 * Stores general and unparsed entity declarations in declaration order and serves them as an
 * array, a lookup by name and a character-entity table. Declarations go into a growable list until
 * getAll freezes them into an array. A later add thaws that array back into a list and drops the
 * cached map and character table, which are rebuilt lazily on the next request.
 */
package com.obdelio.xml.load;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collection of entity declarations.
 */
public final class Entities 
{ 
    /**
     * Parameter entities, whose names begin with '%', are returned to the caller but not kept
     * here; unparsed entities are always kept.
     */
    public InternalEntityDecl internalEntityDecl(
	String name, String value, String loc)
    {
	InternalEntityDecl decl = new InternalEntityDecl(name, value, loc);
	if (!decl.isParameterEntity()) {
	    add(decl);
	}

	return decl;
    }

    public ExternalEntityDecl externalEntityDecl(
	String name, String publicId, String systemId, URL url, String loc)
    {
	ExternalEntityDecl decl = 
	    new ExternalEntityDecl(name, publicId, systemId, url, loc);
	if (!decl.isParameterEntity()) {
	    add(decl);
	}

	return decl;
    }

    public UnparsedEntityDecl unparsedEntityDecl(
	String name, String publicId, String systemId, URL url, 
	String notation, String loc)
    {
	UnparsedEntityDecl decl = 
	    new UnparsedEntityDecl(name, publicId, systemId, url, notation, loc);
	add(decl);

	return decl;
    }

    private void add(EntityDecl decl)
    {
	// On the first add after a freeze, copy the frozen array so declaration order is kept, and
	// invalidate the derived views.
	if (entityList == null) {
	    entityList = new ArrayList<EntityDecl>();

	    if (allEntities != null) {
		addAll(entityList, allEntities);
		allEntities = null;
	    }

	    entityMap = null;
	    charEntities = null;
	}

	entityList.add(decl);
    }

    private static final void addAll(ArrayList<EntityDecl> list, EntityDecl[] a)
    {
	for (EntityDecl x : a) {
	    list.add(x);
	}
    }

    // -----------------------------------------------------------------------

    // In order of declaration; parameter entities are not included.
    public EntityDecl[] getAll()
    {
	if (allEntities == null) {
	    if (entityList != null) {
		allEntities = new EntityDecl[ entityList.size() ];
		entityList.toArray(allEntities);
		entityList = null; // save memory
	    } else {
		allEntities = NO_ENTITY_DECLS;
	    }
	}

	return allEntities;
    }

    public EntityDecl get(String name)
    {
	if (entityMap == null) {
	    entityMap = new HashMap<String, EntityDecl>();

	    // When a name is declared more than once, the map keeps the last declaration, while getAll
	    // still lists every one.
	    for (EntityDecl decl : getAll()) {
		entityMap.put(decl.name, decl);
	    }
	}

	return entityMap.get(name);
    }

    public CharEntities getCharEntities()
    {
	if (charEntities == null) {
	    charEntities = new CharEntities();

	    // Each character entity maps its name to the first character of its internal value.
	    for (EntityDecl decl : getAll()) {
		if (decl.isCharEntity()) {
		    charEntities.add(decl.name, 
			((InternalEntityDecl) decl).value.charAt(0));
		}
	    }
	}

	return charEntities;
    }

    // -----------------------------------------------------------------------

    private ArrayList<EntityDecl> entityList;
    private EntityDecl allEntities[];

    private HashMap<String, EntityDecl> entityMap;
    private CharEntities charEntities; // keep synchronized with entityMap

    private static final EntityDecl NO_ENTITY_DECLS[] = new EntityDecl[0];
}
