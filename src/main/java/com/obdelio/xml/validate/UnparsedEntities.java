package com.obdelio.xml.validate;

/**
	Interface defined in order to check the validity of ENTITY-typed
	values.
*/
public interface UnparsedEntities
{
	/**
	 * Returns true when entityName is accepted as the name of an unparsed entity.
	 */
	boolean isUnparsedEntity(String entityName);
}
