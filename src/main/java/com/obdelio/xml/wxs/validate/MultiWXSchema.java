/*
 * A Schema whose target namespaces are exactly the array given to the constructor, returned by
 * reference and also exposed as a public final field.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;

public class MultiWXSchema extends Schema
{
    public MultiWXSchema(Namespace[] targetNamespaces)
    {
        this.targetNamespaces = targetNamespaces;
    }

    @Override
    public Namespace[] getTargetNamespaces()
    {
        return targetNamespaces;
    }

    // --------------------------------------------------------------------

    public final Namespace[] targetNamespaces;
}
