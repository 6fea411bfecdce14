/*
 * Serves a fixed byte array with a given content type through the URLConnection interface without
 * any I/O. connect() only sets the connected flag, and each getInputStream() call returns a new
 * stream over the same bytes. The only headers are content-length and content-type, built into a
 * map on first use.
 */
package com.obdelio.netutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
   Data URLConnection.
*/
public final class DataURLConnection extends URLConnection {
    public final byte[] bytes;
    public final String contentType;

    private Map<String,List<String>> headerFields;
    private static final String[] FIELD_NAMES = {
        "content-length",
        "content-type"
    };

    public DataURLConnection(URL url, byte[] bytes, String contentType) {
        super(url);
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public void connect() {
        connected = true;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }

    //

    public Map<String,List<String>> getHeaderFields() {
        if (headerFields == null) {
            headerFields = new HashMap<String,List<String>>();

            ArrayList<String> list;

            list = new ArrayList<String>();
            list.add(Integer.toString(bytes.length));
            headerFields.put("content-length", list);

            list = new ArrayList<String>();
            list.add(contentType);
            headerFields.put("content-type", list);
        }
        
        return headerFields;
    }

    /**
     * The name is lowercased for lookup, so "Content-Type" finds the entry; an unknown name gives
     * null.
     */
    public String getHeaderField(String name) {
        List<String> list = getHeaderFields().get(name.toLowerCase());
        return list == null ? null : list.get(0);
    }

    /**
     * Index 0 is content-length and index 1 is content-type; any other index gives null, here and
     * in getHeaderField(int).
     */
    public String getHeaderFieldKey(int index) {
        if (index < 0 || index >= FIELD_NAMES.length) {
            return null;
        }
        return FIELD_NAMES[index];
    }

    public String getHeaderField(int index) {
        String name = getHeaderFieldKey(index);
        if (name == null) {
            return null;
        }
        return getHeaderField(name);
    }
}
