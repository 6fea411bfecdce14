/*
 * Adapts a RELAX NG datatype ValidationContext to the prefix-to-namespace and unparsed-entity
 * lookups, passing each query to the wrapped context. When no context is set, every prefix
 * resolves to null and no name counts as an unparsed entity.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.UnparsedEntities;

import org.relaxng.datatype.ValidationContext;

/**
 * @exclude
 */
class ValidationContextWrapper
    implements PrefixToNamespace, UnparsedEntities {

    /**
     * Null until assigned; the class declares no constructor or setter, so subclasses or code in
     * the same package fill it in.
     */
    protected ValidationContext context;

    // -----------------------------------------------------------------------
    // PrefixToNamespace
    // -----------------------------------------------------------------------

    public Namespace prefixToNamespace(String prefix) {
        if (context == null) {
            return null;
        }

        String namespaceUri = context.resolveNamespacePrefix(prefix);
        // A prefix the context cannot resolve comes back as null and is passed on as null rather
        // than wrapped in a Namespace.
        return (namespaceUri == null) ? null : Namespace.get(namespaceUri);
    }

    // -----------------------------------------------------------------------
    // UnparsedEntities
    // -----------------------------------------------------------------------

    public boolean isUnparsedEntity(String name) {
        if (context == null) {
            return false;
        }

        return context.isUnparsedEntity(name);
    }
}
