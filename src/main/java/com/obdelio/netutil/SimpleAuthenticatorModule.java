package com.obdelio.netutil;

import com.obdelio.util.Base64;
import com.obdelio.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

/**
   A simple {@link AuthenticatorModule} which matches a given username
   and password to specified values.
   <p>
   The alternative {@link AuthenticatorModule} implementation {@link
   KeystoreAuthenticatorModule} matches usernames and passwords to
   values read from a user-specified {@link java.security.KeyStore
   KeyStore}.
**/
public class SimpleAuthenticatorModule implements AuthenticatorModule
{
    public final String host;
    public final int port;
    public final String prompt;
    public final String scheme;

    public final String username;
    public final char[] password;

    private ModularAuthenticator authenticator;

    /**
       {@code prompt} and {@code scheme} can be {@code null}. If
       {@code host} is {@code null} then this
       SimpleAuthenticatorModule serves requests originating from ANY
       host. If {@code port} is {@code -1} then this
       SimpleAuthenticatorModule serves requests originating from ANY
       port.
    **/
    public SimpleAuthenticatorModule
	(String host, int port, String prompt, String scheme,
	 String username, char[] password)
    {
	if (host != null && host.length() == 0) {
	    host = null;
	}
	if (prompt != null && prompt.length() == 0) {
	    prompt = null;
	}
	if (scheme != null && scheme.length() == 0) {
	    scheme = null;
	}

	this.host = host;
	this.port = port;
	this.prompt = prompt;
	this.scheme = scheme;

	this.username     = username;
	this.password     = password;
    }

    /**
       Creates a SimpleAuthenticatorModule from a value as returned
       by {@link #encodeCredentials}.

       @exception IllegalArgumentException if {@code value} cannot be
       decoded or does not contain valid fields.
    **/
    public SimpleAuthenticatorModule(String value)
	throws IllegalArgumentException
    {
	final byte[] bytes = Base64.decode(value);
	if (bytes == null) {
	    final String msg = "cannot decode base-64 data '" + value + "'";
	    throw new IllegalArgumentException(msg);
	}
	Object o = null;

	final String s;
	try {
	    s = new String(bytes, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    // Java requires every implementation to support UTF-8, so this branch only satisfies the
	    // checked-exception rule.
	    throw new IllegalArgumentException(e); // never occurs
	}

	// Fields are newline-separated, so no field may itself contain a newline; six fields are
	// always written by encodeCredentials, even when some are empty.
	final String[] array = StringUtil.split(s, '\n');
	if (array.length != 6) {
 	    final String msg = "expected '" + s + "' to contain 6 fields: " +
 		"host, port, prompt, scheme, username and password";
 	    throw new IllegalArgumentException(msg);
	}

	// ---

	String host = array[0];
	if (host != null && host.length() == 0) {
	    host = null;
	}

	// An empty port field means any port (-1); a non-empty one must parse to 1..65535, and an
	// unparsable value leaves port at -1 so the range check rejects it.
	int port = -1;
	if (array[1].length() > 0) {
	    try {
		port = Integer.parseInt(array[1]);
	    } catch (NumberFormatException e) {
		// $fall-through$
	    }

	    if (port <= 0 || port > 65535) {
		throw new IllegalArgumentException("'" + array[1] + "' " +
						   "invalid port field");
	    }
	}

	String prompt = array[2];
	if (prompt != null && prompt.length() == 0) {
	    prompt = null;
	}

	String scheme = array[3];
	if (scheme != null && scheme.length() == 0) {
	    scheme = null;
	}

	String username = array[4];
	// Unlike the other fields, username and password have no "any" wildcard, so an empty value is
	// rejected rather than turned into null.
	if (username.length() == 0) {
	    throw new IllegalArgumentException("field username " +
					       "cannot be empty");
	}

	String password = array[5];
	if (password.length() == 0) {
	    throw new IllegalArgumentException("field password " +
					       "cannot be empty");
	}

	// ---

	this.host = host;
	this.port = port;
	this.prompt = prompt;
	this.scheme = scheme;

	this.username     = username;
	this.password     = password.toCharArray();
    }

    /**
       Specifies the {@link ModularAuthenticator} used to select the
       AuthenticatorModule to be used for a given authentication
       request.
    **/
    public void setModularAuthenticator(ModularAuthenticator authenticator)
    {
	this.authenticator = authenticator;
    }

    /**
       Returns the {@link ModularAuthenticator} passed to {@link
       #setModularAuthenticator}.
    **/
    public ModularAuthenticator getModularAuthenticator()
    {
	return authenticator;
    }

    /**
       Does nothing.
    **/
    public void clearCredentials()
    {
    }

    /**
       Returns password authentication information (that is, {@code
       username/password}) or {@code null} if the requesting host,
       port, prompt or scheme reported by the {@link
       ModularAuthenticator} does not match the one specified for
       this module.
    **/
    public PasswordAuthentication getPasswordAuthentication()
    {
	// A null host, prompt or scheme, or a port of -1, matches any request. A request that reports
	// no value for a field is also not rejected on that field.
	if (host != null) {
	    String requestingHost = authenticator.requestingHost();
	    if (requestingHost == null) {
		InetAddress addr = authenticator.requestingSite();
		if (addr != null) {
		    requestingHost = addr.getHostAddress();
		}
	    }

	    if (requestingHost != null &&
		!host.equalsIgnoreCase(requestingHost)) {
		return null;
	    }
	}

	// Zero and negative ports are treated like -1 here and match any port.
	if (port > 0) {
	    int requestingPort = authenticator.requestingPort();
	    if (requestingPort > 0 && port != requestingPort) {
		return null;
	    }
	}

	if (prompt != null) {
	    String requestingPrompt = authenticator.requestingPrompt();
	    if (requestingPrompt != null &&
		!prompt.equalsIgnoreCase(requestingPrompt)) {
		return null;
	    }
	}

	if (scheme != null) {
	    String requestingScheme = authenticator.requestingScheme();
	    if (requestingScheme != null &&
		!scheme.equalsIgnoreCase(requestingScheme)) {
		return null;
	    }
	}

	return new PasswordAuthentication(username, password);
    }

    public String toString()
    {
	final StringBuilder sb = new StringBuilder(getClass().getName());
	sb.append('[');

	sb.append("host=");
	sb.append(host);
	sb.append(", port=");
	sb.append(port);
	sb.append(", prompt=");
	sb.append(prompt);
	sb.append(", scheme=");
	sb.append(scheme);
	sb.append(", username=");
	sb.append(username);
	sb.append(", password=");
	// The password is printed in clear text, so this string carries the credentials.
	sb.append(new String(password));

	sb.append(']');
	return sb.toString();
    }

    /**
       Encodes specified credentials.
    **/
    public static String encodeCredentials(String host, int port,
					   String prompt, String scheme,
					   String username, char[] password)
    {
	if (host == null) {
	    host = "";
	}
	// A port of 0 or below is written as an empty field, which decoding reads back as -1 (any
	// port).
	final String portString = (port > 0) ? Integer.toString(port) : "";
	if (prompt == null) {
	    prompt = "";
	}
	if (scheme == null) {
	    scheme = "";
	}
	// The output is the base-64 form of "host\nport\nprompt\nscheme\nusername\npassword". For
	// example, host "h", port 80 and user "u" with password "p" gives "h\n80\n\n\nu\np".
	final String s = StringUtil.join('\n', new String[] {
			     host, portString, prompt, scheme,
			     username, new String(password) });
 
 	String encoded = null;
 
 	try {
	    encoded = Base64.encode(s.getBytes("UTF-8")).trim();
	} catch (UnsupportedEncodingException e) {
	    // never occurs
	    e.printStackTrace();
	}

	// This is null only if the UTF-8 conversion fails.
	return encoded;
    }

    /**
       Prints the encoded string corresponding to specified
       credentials.
    **/
    public static void main(String[] args) throws Exception
    {
	String username = null;
	char[] password = null;
	String host = "";
	int port = -1;
	String prompt = "";
	String SCHEME = "";

	boolean usageError = false;

	// The cases fall through on purpose, so 5 arguments also set prompt, host, username and
	// password. Arguments are positional: username, password, host[:port], prompt, scheme.
	switch (args.length) {
	case 5:
	    SCHEME = args[4];
	    if ("-".equals(SCHEME)) {
		SCHEME = null;
	    }

	case 4:
	    prompt = args[3];
	    if ("-".equals(prompt)) {
		prompt = null;
	    }

	case 3:
	    host = args[2];
	    // The last colon separates the port, so "example.org:8080" gives port 8080, and "host:-"
	    // or "host:" leaves any port.
	    final int colon = host.lastIndexOf(':');
	    if (colon >= 0) {
		final String portString = host.substring(colon + 1);
		host = host.substring(0, colon);
		if (portString.length() > 0 &&
		    !"-".equals(portString)) {
		    try {
			port = Integer.parseInt(portString);
		    } catch (NumberFormatException e) {
			// $fall-through$
		    }
		    if (port <= 0 || port > 65535) {
			usageError = true;
		    }
		}
	    }
	    if ("-".equals(host)) {
		host = null;
	    }

	case 2:
	    username = args[0];
	    password = args[1].toCharArray();
	    break;

	default:
	    usageError = true;
	}

	if (usageError) {
	    // usage() exits the process, so encoding never runs after a usage error.
	    usage();
	}

	final String authValue = encodeCredentials(host, port, prompt,
						   SCHEME, username, password);
	System.out.println(authValue);
    }

    private static void usage()
    {
	System.err.println(
"Usage: authvalue username password [host[:port]? [prompt [scheme]?]?]?\n" +
"\n" +
"Converts specified user credentials to an encoded string\n" +
"for use by the \"-auth\" command-line option of XXE.\n" +
"\n" +
"username\n" +
"  The username of the authenticated user.\n" +
"password\n" +
"  The password of the authenticated user.\n" +
"host\n" +
"  The hostname or address of the host. \"-\" matches any host.\n" +
"port\n" +
"  The port number of the service. \"-\" matches any port.\n" +
"prompt\n" +
"  The prompt (AKA realm) used by the service.\n" +
"  \"-\" matches any prompt\n" +
"scheme\n" +
"  The authentication scheme (BASIC, DIGEST, etc)\n" +
"  used by the service. \"-\" matches any scheme."
	);
	System.exit(1);
    }
}
