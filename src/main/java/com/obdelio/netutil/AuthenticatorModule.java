package com.obdelio.netutil;

import java.net.PasswordAuthentication;

/**
   An AuthenticatorModule provides user name and password needed by a
   ModularAuthenticator to handle some authentication request.
*/
public interface AuthenticatorModule {
    public void setModularAuthenticator(ModularAuthenticator auth);

    public ModularAuthenticator getModularAuthenticator();

    /**
     * Returns null when this module has no credentials for the current request, so that other
     * modules in an AuthenticatorList get their turn.
     */
    public PasswordAuthentication getPasswordAuthentication();

    /**
       Clear any credentials already provided by this AuthenticatorModule.
    */
    public void clearCredentials();
}
