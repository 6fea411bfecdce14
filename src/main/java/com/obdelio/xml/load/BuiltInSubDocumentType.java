package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.SubDocumentType;

/**
	A {@link SubDocumentType} which is part of a built-in schema.
*/
public interface BuiltInSubDocumentType
{
	/**
		Returns the target namespace of this built-in schema.
	*/
	public Namespace getTargetNamespace();
	
	/**
		Returns the built-in {@link SubDocumentType}.
	*/
	public SubDocumentType getSubDocumentType();
}
