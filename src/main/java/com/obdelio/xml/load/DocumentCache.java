package com.obdelio.xml.load;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.Log;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** A thread-safe cache of {@link Document}s read using {@link #get(URL)}. 

    */
public class DocumentCache implements DocumentManager
{
    /** A cache entry associating an URL with an in-memory tree
        representation of the document located at this URL. A cache entry
        may be associated with a few properties.

        @see #getProperty
        @see #setProperty
        @see #addProperty
    */
    public static class Entry
    {
        /**
         * Links of the least-recently-used list kept by the cache. They are guarded by the cache's
         * lock, not by the entry's own lock.
         */
        private Entry previous, next;
	
        /** The URL at which resides the document associated with this cache 
            entry.
        */
        public final URL url;
	
        /** A cached in-memory tree representation of the document located at 
            URL {@link #url}.
        */
        public final Document document;

        /** An integer vector that specifies how {@link #document} has been
            loaded.
        */
        public final int loadOptions;

        /** The file associated with {@link #url}, if any, otherwise null. 
            Always null for a remote URL.
        */
        public final File file;

        /** The modification time of the file associated with {@link #url}, 
            expressed as milliseconds since January 1, 1970, 00:00:00 GMT.
            If {@link #file} is null, this is the result of remote URL's
            getLastModified.
            
            @see File#lastModified
            @see URLConnection#getLastModified
        */
        public final long lastModified;

        /** The size of the file associated with {@link #url}, in bytes, 
            obtained either via {@link File#length} or via {@link 
            URLConnection#getContentLength}.
        */
        public final long size;

        /**
         * Guarded by synchronizing on this table itself. That lock is independent of the cache
         * lock, so properties can be used outside cache calls.
         */
        private LinearHashtable<Object, Object> properties;

        /** Construct a new cached entry for a document at a given URL.
        */
        public Entry(URL url, 
		     Document document, int loadOptions, 
		     File file, long lastModified, long size) 
        {
            this.url = url;
	    this.document = document;
            this.loadOptions = loadOptions;
            this.file = file;
            this.lastModified = lastModified;
            this.size = size;
            this.properties = new LinearHashtable<>();
        }

        public String toString() 
        {
            StringBuilder buf = new StringBuilder();
            buf.append("Entry[url=");
            buf.append(url);
            buf.append(",document=");
            // Identifies the document by identity hash rather than by printing its contents.
            buf.append(System.identityHashCode(document));
            buf.append(",loadOptions=0x");
            buf.append(Integer.toHexString(loadOptions));
            if (file != null) {
                buf.append(",file=");
                buf.append(file);
            }
            buf.append(",lastModified=");
            buf.append(lastModified);
            buf.append(",size=");
            buf.append(size);
            buf.append(']');	
            return buf.toString();
        }

        /** Return the value of the specified property.
            <p><em>This method is thread-safe.</em></p>

            @param key an arbitrary object that denotes a property of this 
            cache entry.

            @return the value of the specified property or null if no value
            is stored for {@code key} into the current cache entry.

            @see #addProperty
        */
        public Object getProperty(Object key) 
        {
            synchronized (properties) {
                return properties.get(key);
            }
        }

        /** Associate the specified value with the specified key. If previous 
            value was set for the same key this overwrites this previous 
            value. A null value removes the property.
            <p><em>This method is thread-safe.</em></p>

            @param key an arbitrary object that denotes a property of 
            this cache entry.

            @return the previous property value or null if no value was
            previously attached to the same key.
        */
        public Object setProperty(Object key, Object value) 
        {
            synchronized (properties) {
                if (value == null) {
                    // A null value removes the key instead of storing it.
                    return properties.remove(key);
                } else {
                    return properties.put(key, value);
                }
            }
        }

        /** Return the value of the specified property. If no value
            exists associate a newly created value with the specified key.
            Useful if you want to create a lazy-evaluating cache. For example:
            
            <pre>
            // Fred is a class that can only be obtained via a costly 
            // computation. We want such a Fred object to be attached to a 
            // document only once.

            DocumentCache.Entry entry = dom.getDocumentEntry();
            
            Fred fred = (Fred) 
                entry.addProperty("fred", new Supplier&lt;Object&gt;() {
                        public Object get() { 
                            return new Fred(dom); // computed only once
                        }
                    });
            </pre>
            <p><em>This method is thread-safe.</em></p>

            @param key an arbitrary object that denotes a property of this 
            cache entry.

            @return the attached property value or the newly created one,
            never null if {@code supplier} returned a non-null value.
        */
	public Object addProperty(Object key, Supplier<Object> supplier)
        {
            synchronized (properties) {
                Object value = properties.get(key);
                if (value == null) {
                    // The supplier runs while the properties lock is held. Concurrent callers for
                    // the same entry wait and then receive the same value. A null result cannot be
                    // told apart from absence, so the supplier runs again on the next call.
                    value = supplier.get();
                    properties.put(key, value);
                }
                return value;
            }
        }
    }

    /** The cache related events used to notify {@link DocumentCache.Listener}s.
     */
    public enum EventType
    {
        /** An event denoting that the document at {@link Event#getURL} is 
            currently being looked up as a result of {@link DocumentCache#fetch}
            or {@link DocumentCache#fetchEntry}.
        */
        FETCHING_DOCUMENT,

        /** An event denoting that the document at {@link Event#getURL} is 
            currently being obtained as a result of {@link DocumentCache#get} 
            or {@link DocumentCache#getEntry}.
        */
        GETTING_DOCUMENT,

        /** An event denoting that the document at {@link Event#getURL} is
            currently actually being loaded.
        */
        LOADING_DOCUMENT,

        /** An event denoting that the cached entry associated with the 
            document at {@link Event#getURL} has been discarded.
        */
        REMOVED_ENTRY,

        /** An event denoting that the cached entry associated with the 
            document at {@link Event#getURL} has been added into this cache.
        */
        ADDED_ENTRY,

        /** An event denoting that the document at {@link Event#getURL} has
            been fetched.
        */
        FETCHED_ENTRY,

        /** An event denoting that the document at {@link Event#getURL} has
            been located.
        */
        GOT_ENTRY,

        /** An event denoting that the document at {@link Event#getURL} has
            been loaded.
        */
        LOADED_DOCUMENT
    }

    /** A cache related event. Such events are reported to {@link 
        Listener}s.
    */
    public static class Event implements Cloneable
    {
        /** This event source, never null.
         */
        final public DocumentCache documentCache;

        private EventType type;
        private URL url;
        private Document document;
        private String ioError;
        private List<LoadError> loadErrors, loadWarnings;
        private Entry entry;

        public Event(DocumentCache documentCache) 
        {
            this.documentCache = documentCache;
        }

        /** Return a copy of this event. This copy still differs from an
            event given to a {@link Listener}: the copy may be safely stored 
            while an event given to event {@link Listener} must not.
         */
        public Event copy() 
        {
            try {
                // Object.clone makes a shallow copy, so the copy shares the same error and warning
                // lists and the same entry. The class is Cloneable, so the catch branch is never
                // taken.
                return (Event) clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        /** The event type, see {@link EventType}.
         */
        public EventType getType()
        {
            return type;
        }
    
        /** The URL of the document being loaded or of the document related 
            to this operation, never null.
        */
        public URL getURL()
        {	
            return url;
        }
    
        /** The cache entry related to this event, never null if {@link 
            #getType} is {@code REMOVED_ENTRY}, {@code ADDED_ENTRY}, {@code 
            FETCHED_ENTRY}, or {@code GOT_ENTRY} and entry was actually 
            reachable, may be null if {@link #getType} is {@code 
            FETCHED_ENTRY} or {@code GOT_ENTRY} and this entry was not
            actually fetched or loaded.
        */
        public Entry getEntry()
        {
            return entry;
        }

        /** The document resulting from the current I/O operation, null if
            we failed to load the document.
            
            @return something non-null only if {@link #getType} is {@code 
            LOADED_DOCUMENT} and the document has been loaded, null otherwise.
         */
        public Document getDocument()
        {
            return document;
        }

        /** The I/O related error message, null if no I/O error occurred
            while loading the document.
            
            @return something non-null if {@link #getType} is {@code 
            LOADED_DOCUMENT} and an I/O error occurred while loading the 
            document, null otherwise.
         */
        public String getIOError()
        {
            return ioError;
        }
	
        /** List of error messages (instances of {@link LoadError}) describing 
            an unexpected error while loading the document. Can be updated by 
            {@link Listener}s.
         
            @return a possibly empty list if {@link #getType} is {@code 
            LOADED_DOCUMENT}, null otherwise.
        */
        public List<LoadError> getLoadErrors()
        {
            return loadErrors;
        }

        /** List of warnings (instances of {@link LoadError}) reported while 
            loading the document. Can be updated by {@link Listener}s.
         
            @return a possibly empty list if {@link #getType} is {@code 
            LOADED_DOCUMENT}, null otherwise.
        */
        public List<LoadError> getLoadWarnings()
        {
            return loadWarnings;
        }

        /* Initialize this event as a FETCHING_DOCUMENT, GETTING_DOCUMENT,
         * LOADING_DOCUMENT, REMOVED_ENTRY, ADDED_ENTRY, FETCHED_ENTRY or
         * GOT_ENTRY event.
         */
        private void init(EventType type, URL url, Entry entry)
        {
            this.type = type;
            this.url = url;
            this.document = null;
            this.ioError = null;
            this.loadErrors = null;
            this.loadWarnings = null;
            this.entry = entry;
        }

        /* Initialize this event as an LOADED_DOCUMENT event.
         */
        private void init(URL url, Document document, String ioError,
                          List<LoadError> loadErrors, List<LoadError> loadWarnings)
        {
            this.type = EventType.LOADED_DOCUMENT;
            this.url = url;
            this.document = document;
            this.ioError = ioError;
            this.loadErrors = loadErrors;
            this.loadWarnings = loadWarnings;
            this.entry = null;
        }
	
        public String toString() 
        {
            StringBuilder buf = new StringBuilder();
            buf.append("Event[type=");
            buf.append(type);
            if (url != null) {
                buf.append(",url=");
                buf.append(url);
            }
            if (document != null) {
                buf.append(",document=");
                buf.append(document.getSourceURL());
            }
            if (ioError != null) {
                buf.append(",ioError=");
                buf.append(ioError);
            }
            if (loadErrors != null) {
                for (LoadError error : loadErrors) {
                    buf.append(",loadError=");
                    buf.append(LoadErrorImpl.format(error, false));
                }
            }
            if (loadWarnings != null) {
                for (LoadError error : loadWarnings) {
                    buf.append(",loadWarning=");
                    buf.append(LoadErrorImpl.format(error, true));
                }
            }
            if (entry != null) {
                buf.append(",entry=");
                buf.append(entry);
            }
            buf.append(']');	
            return buf.toString();
        }

        /** Log this event.
            <p><em>Not thread-safe.</em></p>

            @param log where to log this event.
         */
        public void log(Log log)
        {
            log.debug(getMessage());

            if (type == EventType.LOADED_DOCUMENT) {
                if (ioError != null) {
                    log.error(ioError);
                }
		
                if (loadErrors != null) {
                    for (LoadError error : loadErrors) {
                        log.error(LoadErrorImpl.format(error, false));
                    }
                }

                if (loadWarnings != null) {
                    for (LoadError error : loadWarnings) {
                        log.warning(LoadErrorImpl.format(error, true));
                    }
                }
            }
	}
	
        /** Return a human readable message describing this event.
            <p><em>Not thread-safe.</em></p>
         */
        public String getMessage()
        {
            String message;

            switch (type) {
            case FETCHING_DOCUMENT:
                message = "Fetching \"" + url + "\"...";
                break;
	    
            case GETTING_DOCUMENT:
                message = "Getting \"" + url + "\"...";
                break;
	
            case LOADING_DOCUMENT:
                message = "Loading \"" + url + "\"...";
                break;
	
            case REMOVED_ENTRY:
                message = "Discarded \"" + url + "\"" + entryInfo() + ".";
                break;
	    
            case ADDED_ENTRY:
                message = "Cached \"" + url + "\"" + entryInfo() + ".";
                break;
	    
            case FETCHED_ENTRY:
                if (entry == null) {
                    message = "Did not fetch \"" + url + "\".";
                } else {
                    message = "Fetched \"" + url + "\"" + entryInfo() + ".";
                }
                break;
	    
            case GOT_ENTRY:
                if (entry == null) {
                    message = "Did not get \"" + url + "\".";
                } else {
                    message = "Got \"" + url + "\"" + entryInfo() + ".";
                }
                break;

            case LOADED_DOCUMENT:
                if (document == null) {
                    message = "Did not load \"" + url + "\".";
                } else {
                    message = "Loaded \"" + url + "\".";
                }
                break;

            default:
                message = toString();
                break;
            }

            return message;
        }
	
        private String entryInfo()
        {
            StringBuilder buf = new StringBuilder();
            buf.append(" (");
	    
            // A size of -1 means unknown and is omitted. A lastModified of 0 or less is omitted in
            // the same way below.
            if (entry.size >= 0) {
                buf.append(Long.toString(entry.size));
                buf.append("bytes");
            }
	
            if (entry.lastModified > 0) {
                if (entry.size >= 0) {
                    buf.append(", ");
                }

                // The formatter and date are static, shared by every cache and reused across
                // calls. This is why getMessage is documented as not thread-safe.
                if (dateFormat == null) {
                    dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
                                                                DateFormat.MEDIUM);
                    date = new Date();
                }

                date.setTime(entry.lastModified);
                String formattedDate = dateFormat.format(date);
		
                buf.append(formattedDate);
            }

            buf.append(')');
            return buf.toString();
        }
    }

    /** Listener for {@link DocumentCache.Event}.
     */
    public static interface Listener
    {
        /** An event denoting that the cached document at {@link 
            Event#getURL} has been fetched or loaded, or has been discarded,
            or could not be loaded.
            <p><em>This method is not required to be thread-safe.</em></p>
        */
        public void documentCacheEvent(Event event);
    }
    
    /**
     * Lazily created by Event.entryInfo and shared by all caches.
     */
    private static DateFormat dateFormat = null;
    private static Date date = null;

    /** The default capacity of a cache (100).
     */
    static final public int DEFAULT_CAPACITY = 100;

    /** The default value for the load options used by {@link #get(URL)}
    	and {@link #getEntry(URL)}.
     */
    static final public int DEFAULT_LOAD_OPTIONS = 0x1100;

    /**
     * All cache state below is guarded by this cache's monitor. The protected helpers that touch
     * it must be called while holding that lock.
     */
    protected int capacity;
    protected int defaultLoadOptions;
    protected HashMap<URL, Entry> entries;
    protected Entry first, last;
    protected int size;

    protected Listener[] listeners;
    /**
     * A single Event instance is reinitialized for every notification. A listener must not keep
     * it, and should call copy() if it needs to store it.
     */
    protected Event event; // the current event

    /** Construct a new cache with capacity set to {@link 
        #DEFAULT_CAPACITY}. The default load options are set to
        {@link #DEFAULT_LOAD_OPTIONS}.
     */
    public DocumentCache()
    {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_OPTIONS);
    }

    /** Construct a new cache with the specified capacity and default 
        load options.
        
        @param capacity the maximum number of entries in this cache.
        @param defaultLoadOptions the load options used when getting a new
        document from this cache, if no explicit options were given to
        {@link #get}.
    */
    public DocumentCache(int capacity, int defaultLoadOptions)
    {
        // A negative capacity becomes 0, which means nothing is ever kept in the cache.
        if (capacity < 0) capacity = 0;
	
        this.capacity = capacity;
        this.defaultLoadOptions = defaultLoadOptions;
        // The map is sized for capacity+1, because checkedAddEntry never holds more than capacity
        // entries.
        this.entries = new HashMap<>(capacity+1);
        this.listeners = new Listener[0];
        this.event = new Event(this);
    }

    /** Set the capacity (maximum number of cached entries) of this cache.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public void setCapacity(int capacity)
    {
        if (capacity < 0) capacity = 0;
	this.capacity = capacity;
        
	while (size > capacity) removeEntry(first);
    }
    
    /** Return the capacity (maximum number of cached entries) of this cache.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public int getCapacity()
    {
        return capacity;
    }
    
    /** Set the default load options for this cache.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public void setDefaultLoadOptions(int defaultLoadOptions)
    {
        this.defaultLoadOptions = defaultLoadOptions;
    }
    
    /** Return the default load options for this cache.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public int getDefaultLoadOptions()
    {
        return defaultLoadOptions;
    }
    
    /** Add a listener to receive cache related events.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public void addListener(Listener listener)
    {
        int index = ArrayUtil.find(listeners, listener);

        if (index < 0) {
            // A listener that is already present is not added a second time.
            listeners = ArrayUtil.append(listeners, listener); 
        }
    }
    
    /** Remove a listener.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public void removeListener(Listener listener)
    {
        int index = ArrayUtil.find(listeners, listener);
        
        if (index >= 0) {
            listeners = ArrayUtil.removeAt(listeners, index); 
        }
    }

    /** Return an array containing the {@link Listener}s attached to this
        cache.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public Listener[] getListeners()
    {
        // The returned array is the one used for notification. Callers must not modify it.
        return this.listeners;
    }

    /* notify listeners added to this cache via addListener. Must be 
     * called from inside a synchronized statement
     */
    protected void notifyListeners()
    {
        Listener[] theListeners = this.listeners;

        // Iterates over the array captured on entry, from last to first, so the most recently
        // added listener is notified first.
        for (int i = theListeners.length-1; i >= 0; --i) {
            theListeners[i].documentCacheEvent(event);
        }
    }

    /** {@inheritDoc}
        <p><em>This method is thread-safe.</em></p>

        <p>Note: this method literally calls {@link #get(URL)}.</p>
    */
    @Override
    public Document getDocument(URL url)
        throws IOException
    {
	return get(url);
    }

    /** Return the cached document located at URL {@code url}, possibly 
        loading it if it is currently not present in this cache.
        <p><em>This method is thread-safe.</em></p>
        
        @param url the URL of the document to fetch or load, must not be null.
        Its fragment, if any, is ignored.

        @return the fetched or loaded document located at URL {@code url}.
        Note that the resulting document may differ from the one previously
        returned by a prior call to {@link #get(URL)}.

        @exception IOException if an I/O error occurred while loading the 
        document
    */
    public Document get(URL url)
        throws IOException
    {
	return get(url, defaultLoadOptions);
    }
    
    /** Return the cached document located at URL {@code url}, possibly 
        loading it if it is currently not present in this cache.
        <p><em>This method is thread-safe.</em></p>
        
        @param url the URL of the document to fetch or load, must not be null.
        Its fragment, if any, is ignored.

        @param loadOptions the load options to use when parsing the document.

        @return the fetched or loaded document located at URL {@code url}.
        Note that the resulting document will match {@code loadOptions}.
        Note also that the resulting document may differ from the one
        previously returned by a prior call to {@link #get(URL)}.

        @exception IOException if an I/O error occurred while loading the 
        document
    */
    public Document get(URL url, int loadOptions)
        throws IOException
    {
	Entry entry = getEntry(url, loadOptions);
	// A null entry from getEntry yields a null document rather than an exception.
	return (entry == null) ? null : entry.document;
    }

    /** Return the cached entry for the document located at URL {@code url},
        possibly loading it if it is currently not present in this cache.
        <p><em>This method is thread-safe.</em></p>
        
        @param url the URL of the document to fetch or load, must not be null.
        Its fragment, if any, is ignored.

        @return the cached entry for URL {@code url}.

        @exception IOException if an I/O error occurred while loading the 
        document
    */
    public Entry getEntry(URL url)
        throws IOException
    {
	return getEntry(url, this.defaultLoadOptions);
    }
    
    /** Return the cached entry for the document located at URL {@code url},
        possibly loading it if it is currently not present in this cache.
        <p><em>This method is thread-safe.</em></p>
        
        @param url the URL of the document to fetch or load, must not be null.
        Its fragment, if any, is ignored.

        @param loadOptions the load options to use when parsing the document.

        @return the cached entry for URL {@code url}.

        @exception IOException if an I/O error occurred while loading the 
        document
    */
    public Entry getEntry(URL url, int loadOptions)
        throws IOException
    {
        return accessEntry(url, true, loadOptions);
    }

    /** Return the cached document located at URL {@code url} without ever
        loading it.
        <p><em>This method is thread-safe.</em></p>
        
        @param url the URL of the document to fetch, must not be null.
        Its fragment, if any, is ignored.

        @return the fetched cached document located at URL {@code url} or 
        null if none was located, or if its last-modification date is not
        the same anymore, or if its size is not the same anymore.
    */
    public Document fetch(URL url)
    {
	Entry entry = fetchEntry(url);
	return (entry == null) ? null : entry.document;
    }
    
    /** Return the cached entry for the document located at URL {@code url}
        without ever loading it.
        <p><em>This method is thread-safe.</em></p>
        
        @param url the URL of the document to fetch, must not be null.
        Its fragment, if any, is ignored.

        @return the fetched cached entry located at URL {@code url} or 
        null if no entry was located, or if its last-modification date is not
        the same anymore, or if its size is not the same anymore.
    */
    public Entry fetchEntry(URL url)
    {
        try {
            // The load options are ignored when not loading, because doAccessEntry skips the
            // option comparison in that case.
            return accessEntry(url, false, 0);
        } catch (Exception e) {
            // Any exception, including one thrown by a listener, becomes a null result.
            return null;
        }
    }

    /* Helper method shared by getEntry and fetchEntry: MUST BE 
     * SYNCHRONIZED.
     */
    synchronized
    protected Entry accessEntry(URL url,
                                boolean load, int loadOptions)
        throws IOException
    {
        // Start with a URL without a fragment.

        if (url.getRef() != null) {
            url = URLUtil.setFragment(url, null);
        }

        if (listeners.length > 0) {
            event.init(load ? EventType.GETTING_DOCUMENT : EventType.FETCHING_DOCUMENT, url,
                       null);
            notifyListeners();
        }

        Entry entry = null;

        try {
            entry = doAccessEntry(url, load, loadOptions);
        } finally {
            if (listeners.length > 0) {
                // Sent from finally, so listeners get GOT_ENTRY or FETCHED_ENTRY even when loading
                // threw. In that case the entry is null.
                event.init(load ? EventType.GOT_ENTRY : EventType.FETCHED_ENTRY, url, entry);
                notifyListeners();
            }
        }

        return entry;
    }

    /* A helper method meant to be used by accessEntry only. Discards a
     * cached entry which is out of date and, if load is true, loads a
     * missing document.
     */
    protected Entry doAccessEntry(URL url, 
                                  boolean load, int loadOptions)
        throws IOException
    {
        InputStream in = null;
        // Both start at -1 so that a failed remote check cannot accidentally match a cached entry.
        long lastModified = -1;
        long contentLength = -1;

        Entry entry = entries.get(url);

        if (entry != null) {
            boolean reload = false;

            // An entry can only be checked for freshness if it recorded a positive modification
            // time and a non-negative size. A remote server that sends neither (0 and -1)
            // therefore forces a reload on every access. Load options are compared only when
            // loading, so fetch accepts an entry loaded with any options.
            if (	
                !(entry.lastModified > 0 &&
                  entry.size >= 0 &&
                  (!load || entry.loadOptions == loadOptions))
            ) {
                // Force a reload.
                reload = true;
            } else {
                if (entry.file != null) {
                    // A local entry stays valid only while the file is still a regular file with
                    // the same modification time and length.
                    reload = !(
                    entry.file.isFile() &&
                    entry.file.lastModified() == entry.lastModified &&
                    entry.file.length() == entry.size
                    );
                } else {
                    try {
                        URLConnection conn = 
                            URLUtil.openConnectionNoCache(url);
			if (conn instanceof HttpURLConnection) {
			    // Get HTTP-specific info.
			    
			    HttpURLConnection
				httpConn = (HttpURLConnection) conn;
				
			    // A HEAD request fetches only the headers needed for the freshness check, not the
			    // body.
			    httpConn.setRequestMethod("HEAD");
			    conn = URLUtil.checkHttpConnection(conn, true);
			} else {
			    // Non-HTTP URLs must be connected before their header values can be read.
			    conn.connect();
			}

                        lastModified = conn.getLastModified();
                        contentLength = conn.getContentLength();
                        in = null;
                    } catch (IOException e) { 
                        // Only a get propagates the connection failure. A fetch falls through to
                        // the comparison below with -1 values.
                        if (load) throw e;
                    }

                    // If the remote check failed during a fetch, lastModified and contentLength
                    // are still -1. Because the entry's lastModified is known to be positive here,
                    // the comparison always differs, so an unreachable remote document is
                    // discarded rather than returned.
                    reload = (
                        lastModified != entry.lastModified ||
                        contentLength != entry.size
                    );
                }
            }

            if (reload) {
                // This also sends a REMOVED_ENTRY event for the stale entry.
                removeEntry(entry);
                entry = null;
            }
        }

        if (entry != null) {
            // Mark this entry recently used.
            detachEntry(entry);
            attachEntry(entry);
        } else if (load) {
            // Not found. Load it.

            entry = loadEntry(url, loadOptions);

            // The result is ignored, so a get on a zero-capacity cache still returns a freshly
            // loaded entry.
            checkedAddEntry(entry);
        }

        return entry;
    }

    /* Helper method meant to be used by loadEntry only. May be 
     * overridden in order to construct an Entry subclass.
     */
    protected Entry createEntry(URL url, 
				Document document, int loadOptions,
				File file, long lastModified, long contentLength)
    {
	return new Entry(url, document, loadOptions,
                         file, lastModified, contentLength);
    }

    /* Helper method meant to be used by doAccessEntry only. MUST NOT modify
     * the contents of this cache.
     */
    protected Entry loadEntry(URL url, int loadOptions)
        throws IOException
    {
        Entry entry = null;

        File file = URLUtil.urlToFile(url);
        long lastModified = -1, contentLength = -1;
        InputStream in = null;
        Document document;

        if (file != null) {
            // A path that is missing, or is a directory, fails before any stream is opened.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }

            // The time and length are read before parsing. A change made to the file while it is
            // being read will not match on the next access, which triggers a reload.
            lastModified = file.lastModified();
            contentLength = file.length();

            in = new FileInputStream(file);
            document = loadDocument(in, url, loadOptions);
        } else {
            URLConnection conn = URLUtil.openConnectionNoCache(url);
	    conn.connect();
	    
            // URLConnection reports 0 for an unknown modification time and -1 for an unknown
            // length. Such an entry is reloaded on its next access, as shown in doAccessEntry.
            lastModified = conn.getLastModified();
            contentLength = conn.getContentLength();

            in = conn.getInputStream();
            document = loadDocument(in, url, loadOptions);
        }
	
        entry = createEntry(url, document,
                            loadOptions,
                            file, lastModified, contentLength);

        return entry;
    }

    /* Helper method meant to be used by loadEntry only. Closes the stream.
     * MUST NOT modify the contents of this cache.
     */
    protected Document loadDocument(InputStream in, URL url,
                                    int loadOptions)
        throws IOException
    {
        List<LoadError> loadErrors = null, loadWarnings = null;
        
        // The error and warning lists exist only when someone listens. Without listeners,
        // doLoadDocument receives null lists.
        if (listeners.length > 0) {
            event.init(EventType.LOADING_DOCUMENT, url, null);
            notifyListeners();

            loadErrors = new ArrayList<>();
            loadWarnings = new ArrayList<>();
        }
        
        in = new BufferedInputStream(in, 64*1024 - 1);

        InputSource src = new InputSource(in);
        // The system ID is the URL's external form, which lets the parser resolve relative
        // references against the document location.
        src.setSystemId(url.toExternalForm());

        Document document = null;
        String ioError = null;

        try {
            document = doLoadDocument(src, url,
                                      loadOptions, loadErrors, loadWarnings);
        } catch (SAXParseException e) {
            // Parse errors get a formatted message. Any other exception is reduced to its reason
            // text on the next branch.
            ioError = DocumentLoader.format(e);
        } catch (Exception e) { 
	    ioError = ThrowableUtil.reason(e);
	} finally {
            // Closes the buffered stream and thereby the underlying file or connection stream.
            // This runs in finally, so the stream is closed even when parsing fails.
            src.getByteStream().close();
        }

        // The LOADED_DOCUMENT event is sent before any exception is thrown. This lets listeners
        // see, and add to, the errors and warnings even for a failed load.
        if (listeners.length > 0) {
            event.init(url, document,
                       ioError, loadErrors, loadWarnings);
            notifyListeners();
        }

        if (ioError != null) {
            // Every failure, whether from SAX, I/O or runtime, reaches the caller as an
            // IOException carrying only the formatted message.
            throw new IOException(ioError);
        }

        return document;
    }

    /* Helper method meant to be used by loadDocument only. May be overridden
     * in order to implement another loading mechanism. Remember that this
     * method is invoked while loading is taking place!
     */
    protected Document doLoadDocument(InputSource src, URL url,
                                      int loadOptions, 
                                      List<LoadError> loadErrors,
                                      List<LoadError> loadWarnings)
        throws SAXException, IOException
    {
        return LoadDocument.load(src, url,
                                 loadOptions, null, loadErrors, loadWarnings);
    }

    /* Helper method meant to be used by doAccessEntry only. MUST BE 
     * SYNCHRONIZED.
     */
    protected boolean checkedAddEntry(Entry entry)
    {
        // Evicts from the head of the list, which holds the least recently used entries, until
        // there is room for one more. For example, with capacity 100 and size 100, one entry is
        // evicted, and 99+1 <= 100 allows the add.
        while (this.size >= this.capacity && this.size > 0) {
            removeEntry(first);
        }

        // With capacity 0 the loop above empties the cache, and 0+1 <= 0 fails. The new entry is
        // then returned to the caller but never cached.
        if (this.size+1 <= this.capacity) {
            addEntry(entry);
            return true;
        } else {
            return false;
        }
    }

    /* Helper method meant to be used by checkedAddEntry only. MUST BE 
     * SYNCHRONIZED.
     */
    protected void addEntry(Entry entry)
    {
        // The entry is already in the map and list when listeners receive ADDED_ENTRY.
        doAddEntry(entry);

        if (listeners.length > 0) {
            event.init(EventType.ADDED_ENTRY, entry.url, entry);
            notifyListeners();
        }
    }

    /* Helper method meant to be used by addEntry only. MUST BE 
     * SYNCHRONIZED.
     */
    protected void doAddEntry(Entry entry)
    {
        // Keyed by the entry URL. Lookups use fragment-less URLs, so an entry URL that carries a
        // fragment would never be found.
        entries.put(entry.url, entry);
        attachEntry(entry);
    }

    /* Appends an entry as the most recently used one. MUST BE 
     * SYNCHRONIZED.
     */
    protected void attachEntry(Entry entry)
    {
        // The entry must not already be in the list. Attaching it twice would corrupt the links
        // and the size count.
        assert(entry.previous == null && entry.next == null && 
            entry != last);

        if (last == null) {
            last = first = entry;
        } else {
            last.next = entry;
            entry.previous = last;

            last = entry;
        }
        
        ++size;
    }

    /** Remove the entry attached to URL {@code url}.
        
        @param url the URL of an entry to remove, must not be null.

        @return the document that was discarded or null if no document was 
        attached to URL {@code url}.
    */
    public Document remove(URL url)
    {
	// Goes through the synchronized removeEntry(URL), so the fragment is stripped there.
	Entry entry = removeEntry(url);
        return (entry == null) ? null : entry.document;
    }

    /** Remove the entry attached to URL {@code url}.
        <p><em>This method is thread-safe.</em></p>
        
        @param url the URL of an entry to remove, must not be null. Its
        fragment, if any, is ignored.

        @return the entry that was discarded or null if no entry was 
        attached to URL {@code url}.
    */
    synchronized
    public Entry removeEntry(URL url)
    {
        if (url.getRef() != null) {
            url = URLUtil.setFragment(url, null);
        }

        Entry entry = entries.get(url);

        if (entry != null) {
            removeEntry(entry);
        }

        return entry;
    }

    /* Removes a cache entry. MUST BE SYNCHRONIZED.
     */
    protected void removeEntry(Entry entry)
    {
        // The entry is removed before notifying, so listeners see a cache that no longer contains
        // it.
        doRemoveEntry(entry);

        if (listeners.length > 0) {
            event.init(EventType.REMOVED_ENTRY, entry.url, entry);
            notifyListeners();
        }
    }

    /* Helper method meant to be used by removeEntry only. MUST BE 
     * SYNCHRONIZED.
     */
    protected void doRemoveEntry(Entry entry)
    {
        entries.remove(entry.url);
        detachEntry(entry);
    }

    /* Unlinks an entry from the list of entries. MUST BE 
     * SYNCHRONIZED.
     */
    protected void detachEntry(Entry entry)
    {
        // The entry must currently be in the list: either it has a neighbour or it is the sole
        // element, which equals last.
        assert(entry.previous != null || entry.next != null || 
            entry == last);

        Entry p = entry.previous, n = entry.next;

        // Links are cleared so that a later attachEntry finds the entry detached, as its assertion
        // requires.
        entry.previous = entry.next = null;

        if (p == null) {
            first = n;
        } else {
            p.next = n;
        }

        if (n == null) {
            last = p;
        } else {
            n.previous = p;
        }

        --size;
    }

    /** Remove all entries in this cache. 
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public void clear()
    {
        // The head is captured before clearing. doClear does not unlink entries, so the next links
        // still let this loop visit every discarded entry. Listeners are notified only after the
        // cache is already empty.
        Entry theFirst = this.first;

        doClear();

        if (listeners.length > 0) {
            Entry entry = theFirst;
            while (entry != null) {
                event.init(EventType.REMOVED_ENTRY, entry.url, entry);
                notifyListeners();

                entry = entry.next;
            }
        }
    }

    /* Helper method meant to be used by clear only. MUST BE 
     * SYNCHRONIZED.
     */
    protected void doClear()
    {
        // Entries keep their previous and next links. clear relies on this to walk them
        // afterwards.
        entries.clear();
        first = last = null;
        size = 0;
    }

    /** Return the current number of cached entries in this cache.
        <p><em>This method is thread-safe.</em></p>
    */
    synchronized
    public int getSize()
    {
        return size;
    }

    /*-------------------------------------------------------------------
     * The following code is meant for storing a global DocumentCache.
     */

    static final private DocumentCache globalCache[] = { new DocumentCache() };

    /** Set the global DocumentCache. Initially the global DocumentCache 
        is constructed with a capacity of {@link #DEFAULT_CAPACITY} and default 
        load options set to {@link #DEFAULT_LOAD_OPTIONS}.
        <p><em>This method is thread-safe.</em></p>

        @param cache new global DocumentCache, null is a shorthand for a 
        new DocumentCache constructed using the default constructor.
    */
    static
    public void setCache(DocumentCache cache)
    {
        // The final array serves both as the lock and as the mutable holder for the global cache.
        synchronized(globalCache) {
            if (cache == null) {
                cache = new DocumentCache();
            }

            globalCache[0] = cache;
        }
    }
    
    /** Return the global DocumentCache.
        <p><em>This method is thread-safe.</em></p>
        @see #setCache
    */
    static
    public DocumentCache getCache()
    {
        synchronized(globalCache) {
            return globalCache[0];
        }
    }
}
