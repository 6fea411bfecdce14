package com.obdelio.netutil;

import java.net.InetAddress;

/**
   What an {@link AuthenticatorModule} may ask of the Authenticator which
   delegates authentication requests to it: the details of the request
   currently being authenticated.
   <p>Each method returns the value of the corresponding
   <code>java.net.Authenticator.getRequestingXXX()</code> method.

   @see AuthenticatorList
*/
public interface ModularAuthenticator {
    /**
     * Each value belongs to the request being authenticated when the method is called, so read
     * them while that request is handled.
     */
    public String requestingHost();

    public InetAddress requestingSite();

    public int requestingPort();

    public String requestingProtocol();

    public String requestingPrompt();

    public String requestingScheme();
}
