package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;

import java.net.URL;

/** 
 * A plain class storing a namespace-schema URL pair.
 */
public final class NamespaceURLPair
{
    /** Namespace of this pair. */
    public Namespace namespace;

    /** Schema URL associated with this namespace. */
    public URL url;

    /** Constructs and initializes a NamespaceURLPair. */
    public NamespaceURLPair(Namespace namespace, URL url)
    {
	// There is no null check. Both fields are public and mutable, so they may change after
	// construction.
	this.namespace = namespace;
	this.url = url;
    }
}
