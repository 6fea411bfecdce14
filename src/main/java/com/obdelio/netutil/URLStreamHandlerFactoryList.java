package com.obdelio.netutil;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
   A list of {@link URLStreamHandlerFactory URLStreamHandlerFactory's}.

   @see java.net.URL#setURLStreamHandlerFactory
**/
public final class URLStreamHandlerFactoryList
    implements URLStreamHandlerFactory
{
    /**
       Creates an empty URLStreamHandlerFactoryList.
    **/
    public URLStreamHandlerFactoryList()
    {
	factories = new URLStreamHandlerFactory[0];
    }

    /**
       Adds a URLStreamHandlerFactory.

       @return true if {@code factory} was added.
    **/
    public synchronized boolean add(URLStreamHandlerFactory factory)
    {
	// Duplicates are detected by identity, so adding the same instance twice leaves the list
	// unchanged.
	if (indexOf(factory) >= 0) {
	    return false;
	}

	// A new array replaces the old one on every change, so an array already returned by getAll is
	// never modified afterwards.
	final int count = this.factories.length;
	final URLStreamHandlerFactory[] factories =
	    new URLStreamHandlerFactory[count + 1];
	System.arraycopy(this.factories, 0, factories, 0, count);
	factories[count] = factory;
	this.factories = factories;
	return true;
    }

    // ---

    /**
       @return -1 if {@code factory} not found.
    **/
    private int indexOf(URLStreamHandlerFactory factory)
    {
	final int count = this.factories.length;
	for (int i = 0; i < count; ++i) {
	    if (this.factories[i] == factory) {
		return i;
	    }
	}

	return -1;
    }

    /**
       Removes a URLStreamHandlerFactory.

       @return true if {@code factory} was removed.
    **/
    public synchronized boolean remove(URLStreamHandlerFactory factory)
    {
	final int index = indexOf(factory);
	if (index < 0) {
	    return false;
	}

	// The remaining elements keep their relative order, with the removed slot closed up.
	final URLStreamHandlerFactory[] factories =
	    new URLStreamHandlerFactory[this.factories.length - 1];
	if (index > 0) {
	    System.arraycopy(this.factories, 0, factories, 0, index);
	}

	int pos = index + 1;
	final int count = this.factories.length - pos;
	if (count > 0) {
	    System.arraycopy(this.factories, pos, factories, index, count);
	}
	this.factories = factories;
	return true;
    }

    /**
       Returns all URLStreamHandlerFactory's, in the order they were
       added.
    **/
    public synchronized URLStreamHandlerFactory[] getAll()
    {
	// The internal array is returned directly. Callers must not modify it, but it stays a
	// consistent snapshot because add and remove always replace it.
	return this.factories;
    }

    /**
       See {@link URLStreamHandlerFactory#createURLStreamHandler}.
       <p>
       Algorithm: URLStreamHandlerFactory's have a strict order of
       addition but this method calls {@link
       URLStreamHandlerFactory#createURLStreamHandler} on them in the
       following order: last URLStreamHandlerFactory added (see {@link
       #add}), previous URLStreamHandlerFactory added, etc.
    **/
    public synchronized URLStreamHandler
    createURLStreamHandler(String protocol)
    {
	// The most recently added factory is asked first, so it takes precedence over earlier ones for
	// the same protocol. Null means no factory handles the protocol.
	for (int i = this.factories.length - 1; i >= 0; --i) {
	    final URLStreamHandler handler =
		this.factories[i].createURLStreamHandler(protocol);
	    if (handler != null) {
		return handler;
	    }
	}

	return null;
    }

    // ---

    private URLStreamHandlerFactory[] factories;
}
