package com.obdelio.netutil;

import com.obdelio.util.Preferences;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Provides some utility proxy-related functions.
 *
 * @see PasswordUtil
 */
public final class ProxyUtil {
    private ProxyUtil() {
    }

    // ---------------------------------------------------------------------
    // Proxy configuration
    // ---------------------------------------------------------------------

    /**
     * Returns application's current proxy settings.
     *
     * @param prefs custom application Preferences
     *
     * @return one of "system", "none" or "application".
     */
    public static String getProxySettings(Preferences prefs) {
        if (prefs == null) {
            return "system";
        }

        return prefs.getString("proxySettings", "system");
    }

    /**
     * Configures application's proxies accordingly with current proxy settings.
     * See also {@link #getProxySettings(Preferences)}.
     *
     * @param configFile the application Preferences file or null
     *
     * @return some Properties corresponding to the contents of
     *          <code>configFile</code>; or null
     *          if <code>configFile</code> is null or could not be loaded
     */
    public static Properties configureProxies(File configFile) {
        Preferences prefs = null;
        if (configFile != null) {
            prefs = new Preferences();
            if (!prefs.load(configFile)) {
                prefs = null;
            }
        }

        configureProxies(prefs);

        Properties configProperties = null;
        if (prefs != null) {
            configProperties = prefs.properties;
        }

        return configProperties;
    }

    /**
     * This method is exactly the same as
     * {@link #configureProxies(java.io.File)}. It's only that it receives
     * parsed application Preferences as arguments.
     *
     * @param prefs application Preferences or null
     *
     * @see #getProxySettings(Preferences)
     */
    public static void configureProxies(Preferences prefs) {
        // No preferences: use the system proxies.

        if (prefs == null) {
            System.setProperty("java.net.useSystemProxies", "true");
            return;
        }

        // Support Java's system proxies.

        String settings = getProxySettings(prefs);
        if ("system".equals(settings)) {
            System.setProperty("java.net.useSystemProxies", "true");
        } else {
            // "none" sets no proxy hosts, which gives direct connections unless proxy properties
            // were already set elsewhere.
            System.setProperty("java.net.useSystemProxies", "false");
            if ("application".equals(settings)) {
                // Proxy servers for HTTP, HTTPS, FTP.

                String nonProxyHosts = null;

                String host = prefs.getString("httpProxyHost", "");
                if (host.length() > 0) {
                    System.setProperty("http.proxyHost", host);

                    int port = prefs.getInt("httpProxyPort", 1, 65535, 80);
                    System.setProperty("http.proxyPort", Integer.toString(port));

                    // The non-proxy list is built lazily, once, and shared by the protocols that
                    // are configured.
                    if (nonProxyHosts == null) {
                        nonProxyHosts = getNonProxyHosts(prefs);
                    }
                    if (nonProxyHosts.length() > 0) {
                        System.setProperty("http.nonProxyHosts", nonProxyHosts);
                    }
                }

                host = prefs.getString("httpsProxyHost", "");
                if (host.length() > 0) {
                    System.setProperty("https.proxyHost", host);

                    int port = prefs.getInt("httpsProxyPort", 1, 65535, 443);
                    System.setProperty("https.proxyPort", Integer.toString(port));

                    if (nonProxyHosts == null) {
                        nonProxyHosts = getNonProxyHosts(prefs);
                    }
                    if (nonProxyHosts.length() > 0) {
                        // HTTPS connections read their exclusions from http.nonProxyHosts; there
                        // is no https.nonProxyHosts property in the JDK.
                        System.setProperty("http.nonProxyHosts", nonProxyHosts);
                    }
                }

                host = prefs.getString("ftpProxyHost", "");
                if (host.length() > 0) {
                    System.setProperty("ftp.proxyHost", host);

                    int port = prefs.getInt("ftpProxyPort", 1, 65535, 80);
                    System.setProperty("ftp.proxyPort", Integer.toString(port));

                    if (nonProxyHosts == null) {
                        nonProxyHosts = getNonProxyHosts(prefs);
                    }
                    if (nonProxyHosts.length() > 0) {
                        System.setProperty("ftp.nonProxyHosts", nonProxyHosts);
                    }
                }

                // SOCKS server.

                host = prefs.getString("socksProxyHost", "");
                if (host.length() > 0) {
                    System.setProperty("socksProxyHost", host);

                    int port = prefs.getInt("socksProxyPort", 1, 65535, 1080);
                    System.setProperty("socksProxyPort", Integer.toString(port));
                }
            }
        }

        // SOCKS authentication.

        boolean socksAuth = prefs.getBoolean("socksProxyAuthentication", false);
        if (socksAuth) {
            String socksUser = prefs.getString("socksUser", "");
            if (socksUser.length() == 0) {
                socksUser = null;
            }

            if (socksUser != null) {
                String socksPassword = prefs.getString("socksPassword", "");

                if (socksPassword.length() > 0) {
                    socksPassword = PasswordUtil.unescapePassword(socksPassword);
                    // An undecodable password drops authentication entirely rather than sending
                    // the user with a wrong password.
                    if (socksPassword == null) {
                        socksUser = null;
                    }
                }

                if (socksUser != null) {
                    System.setProperty("java.net.socks.username", socksUser);
                    System.setProperty("java.net.socks.password", socksPassword);
                }
            }
        }
    }

    /**
     * Converts stored entries to the JDK pattern syntax: joined with '|', and a leading "."
     * becomes "*." For example {"localhost", ".xyz.fr"} gives "localhost|*.xyz.fr". Returns ""
     * when the list is absent or empty.
     */
    private static String getNonProxyHosts(Preferences prefs) {
        String[] nonProxyHosts = prefs.getStrings("nonProxyHosts", null);

        if (nonProxyHosts == null || nonProxyHosts.length == 0) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < nonProxyHosts.length; ++i) {
            String host = nonProxyHosts[i];

            if (i > 0) {
                buffer.append('|');
            }

            if (host.startsWith(".")) {
                buffer.append('*');
            }

            buffer.append(host);
        }

        return buffer.toString();
    }

    // ---------------------------------------------------------------------
    // ProxyServer
    // ---------------------------------------------------------------------

    /**
     * Information about a proxy server as returned by
     * {@link ProxyUtil#queryProxySelector(String,String,int)}.
     */
    public static final class ProxyServer {
        /**
         * Specifies whether the proxy server is a SOCKS server.
         */
        public final boolean isSocks;

        /**
         * The host name of the proxy server.
         */
        public final String host;

        /**
         * The TCP port of the proxy server.
         */
        public final int port; 

        public ProxyServer(boolean isSocks, String host, int port) {
            this.isSocks = isSocks;
            this.host = host;
            this.port = port;
        }

        /**
         * Returns a string representation of this object: the proxy type
         * ("SOCKS" or "HTTP") followed by {@link #host} and {@link #port}
         * separated by ':'.
         */
        public String toString() {
            StringBuilder buffer = new StringBuilder();

            buffer.append(isSocks ? "SOCKS " : "HTTP ");
            buffer.append(host);
            buffer.append(':');
            buffer.append(port);

            return buffer.toString();
        }
    }

    // ---------------------------------------------------------------------
    // Java's ProxySelector
    // ---------------------------------------------------------------------

    /**
     * Queries the default ProxySelector for obtaining proxy settings.
     *
     * @param protocol one of "http", "https", "ftp" or "socks"
     * @param host the name or IP address of the host to which the connection is
     *          desired
     * @param port the TCP port number to which the connection is desired
     *
     * @return a ProxyServer or null if not proxy server
     */
    public static ProxyServer queryProxySelector(String protocol, String host,
        int port) {
        URI uri = null;

        try {
            uri = new URI(protocol, null, host, port, "/", null, null);
        } catch (URISyntaxException e) {
            return null;
        }

        ProxySelector proxySelector = ProxySelector.getDefault();
        // ProxySelector.select returns at least one entry, DIRECT when no proxy applies, so get(0)
        // is valid.
        Proxy proxy = proxySelector.select(uri).get(0);

        Proxy.Type type = proxy.type();
        if (type == Proxy.Type.DIRECT) {
            // No proxy server.
            return null;
        }

        ProxyServer server = null;

        SocketAddress address = proxy.address();
        if (address instanceof InetSocketAddress) {
            server = new ProxyServer(type == Proxy.Type.SOCKS,
                ((InetSocketAddress) address).getHostName(),
                ((InetSocketAddress) address).getPort());
        }

        return server;
    }
}
