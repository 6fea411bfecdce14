/*
 * Acts as a java.net Authenticator that asks an ordered list of modules for credentials and
 * returns the first non-null answer, starting from the module added last. add() hands each module
 * this list as its ModularAuthenticator, so the module can read the current request's details
 * through the requesting...() methods. add() and remove() replace the module array rather than
 * changing it in place. All list operations and lookups are synchronized on this object.
 */
package com.obdelio.netutil;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

/**
   A list of AuthenticatorModule's to be set as default Authenticator.
   <p>End users shall only modify the list of AuthenticatorModule's at the
   initialization of their application. Because changing this list at runtime
   will overwrite any AuthenticatorModule.setModularAuthenticator() which
   may have been set by applications.
*/
public final class AuthenticatorList
    extends Authenticator
    implements ModularAuthenticator {

    private AuthenticatorModule[] modules = new AuthenticatorModule[0];

    public AuthenticatorList() {
        ;
    }

    /**
       Add an AuthenticatorModule to the end of the list.
    */
    public synchronized boolean add(AuthenticatorModule module) {
        // Uses identity comparison, so the same module object is added at most once; adding it
        // again returns false and leaves its authenticator as it was.
        if (indexOf(module) >= 0) {
            return false;
        }

        module.setModularAuthenticator(this);

        int count = modules.length;
        AuthenticatorModule[] newModules =
            new AuthenticatorModule[count + 1];
        System.arraycopy(modules, 0, newModules, 0, count);
        newModules[count] = module;

        modules = newModules;
        return true;
    }

    private int indexOf(AuthenticatorModule module) {
        for (int i = 0; i < modules.length; ++i) {
            if (modules[i] == module) {
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean remove(AuthenticatorModule module) {
        int index = indexOf(module);
        if (index < 0) {
            return false;
        }

        // Detaches the module before dropping it, so it no longer points at this list.
        module.setModularAuthenticator(null);

        AuthenticatorModule[] newModules =
            new AuthenticatorModule[modules.length - 1];
        if (index > 0) {
            System.arraycopy(modules, 0, newModules, 0, index);
        }
        // Shifts everything after the removed slot one place left. With four modules and index 1,
        // modules[0] stays in slot 0, then count = 4 - 2 = 2 and modules[2..3] move to slots 1..2.
        index = index + 1;
        int oldIndex = index, newIndex = index - 1;
        int count = modules.length - index;
        if (count > 0) {
            System.arraycopy(modules, oldIndex, newModules, newIndex, count);
        }

        modules = newModules;
        return true;
    }

    /**
       Get an AuthenticatorModule at specified Index.
    */
    public synchronized AuthenticatorModule get(int index) {
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        return modules[index];
    }

    /**
     * Returns the current array itself; a later add() or remove() swaps in a new array and leaves
     * this one as it is.
     */
    public synchronized AuthenticatorModule[] getAll() {
        return modules;
    }

    //

    protected synchronized PasswordAuthentication getPasswordAuthentication() {
        // The last AuthenticatorModule wins.
        for (int i = modules.length-1; i >= 0; --i) {
            PasswordAuthentication auth = modules[i].getPasswordAuthentication();
            if (auth != null) {
                return auth;
            }
        }
        return null;
    }

    public synchronized void clearCredentials() {
        for (int i = 0; i < modules.length; ++i) {
            modules[i].clearCredentials();
        }
    }

    //

    public String requestingHost() {
        // These expose Authenticator's protected request details to modules; the values describe
        // the request currently being handled.
        return super.getRequestingHost();
    }

    public InetAddress requestingSite() {
        return super.getRequestingSite();
    }

    public int requestingPort() {
        return super.getRequestingPort();
    }

    public String requestingProtocol() {
        return super.getRequestingProtocol();
    }

    public String requestingPrompt() {
        return super.getRequestingPrompt();
    }

    public String requestingScheme() {
        return super.getRequestingScheme();
    }
}
