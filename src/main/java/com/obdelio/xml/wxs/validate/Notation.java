/*
 * Holds a notation's name, public and system identifiers and base URL in public final fields set
 * once by the constructor, with no checks, so any may be null.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.io.Serializable;
import java.net.URL;

/**
 * Definition of a notation.
 */
public final class Notation implements Serializable {
    public final Name name;
    public final String publicId;
    public final String systemId;
    public final URL baseURL;

    public Notation(Name a_name, String a_publicId, String a_systemId,
                    URL a_baseURL) {
        name = a_name;
        publicId = a_publicId;
        systemId = a_systemId;
        baseURL = a_baseURL;
    }
}
