package com.obdelio.netutil;

import static org.junit.jupiter.api.Assertions.*;

import com.obdelio.util.Base64;
import com.obdelio.util.URIComponent;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataURLTest {
    /**
     * Opens "data:" URLs as DataURLConnections.
     */
    private static final URLStreamHandlerFactory DATA = protocol ->
        !"data".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                String s = url.toString();
                int comma = s.indexOf(',');
                String type = s.substring(5, comma);
                String data = s.substring(comma + 1);
                if (type.endsWith(";base64")) {
                    type = type.substring(0, type.length() - 7);
                    return new DataURLConnection(url, Base64.decode(data), type);
                }
                data = URIComponent.decode(data, "ISO-8859-1");
                return new DataURLConnection(url, data.getBytes(StandardCharsets.ISO_8859_1), type);
            }
        };

    @Test
    void dataURLOpensThroughFactoryList() throws Exception {
        List<String> asked = new ArrayList<String>();
        URLStreamHandlerFactory recorder = protocol -> {
            asked.add(protocol);
            return null;
        };
        URLStreamHandlerFactory unused = protocol -> null;

        URLStreamHandlerFactoryList list = new URLStreamHandlerFactoryList();
        assertTrue(list.add(unused));
        assertTrue(list.add(DATA));
        assertFalse(list.add(DATA));
        assertTrue(list.add(recorder));
        assertTrue(list.remove(unused));
        assertArrayEquals(new URLStreamHandlerFactory[] { DATA, recorder }, list.getAll());
        URL.setURLStreamHandlerFactory(list);

        // The last factory added is asked first.
        URL url = new URL("data:text/plain;charset=UTF-8;base64,SGVsbG8=");
        assertEquals(List.of("data"), asked);
        URLConnection conn = url.openConnection();
        assertEquals("text/plain;charset=UTF-8", conn.getContentType());
        assertEquals(5, conn.getContentLength());
        assertEquals("Hello", new String(conn.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals("Hello", new String(url.openStream().readAllBytes(), "UTF-8"));

        conn = new URL("data:text/csv,a%2Cb").openConnection();
        assertEquals("a,b", new String(conn.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals("content-length", conn.getHeaderFieldKey(0));
        assertEquals("3", conn.getHeaderField(0));
        assertEquals("text/csv", conn.getHeaderField("Content-Type"));
        assertNull(conn.getHeaderFieldKey(2));
    }
}
