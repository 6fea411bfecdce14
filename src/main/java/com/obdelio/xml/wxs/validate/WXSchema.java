package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;

/**
 * A <code>Schema</code> which is always associated with a single
 * namespace.
 */
public class WXSchema extends Schema {
    public final Namespace targetNamespace;

    /**
     * Constructs a <code>WXSchema</code> associated with the given 
     * <code>targetNamespace</code>.
     */
    public WXSchema(Namespace targetNamespace) {
	this.targetNamespace = targetNamespace;
    }

    @Override
    public Namespace[] getTargetNamespaces() {
        // A fresh array on every call, so callers may modify it.
        return new Namespace[] {targetNamespace};
    }
}
