package com.obdelio.xml.validate;

/**
	Accepts any name as the name of an unparsed entity.
*/
public final class UncheckedUnparsedEntities implements UnparsedEntities
{
	public static final UncheckedUnparsedEntities INSTANCE =
		new UncheckedUnparsedEntities();

	public boolean isUnparsedEntity(String entityName)
	{
		// Always true, so every ENTITY-typed value passes this check.
		return true;
	}
}
