/*
 * Enum singleton mapping identifiers to authenticators. Registering an identifier twice replaces
 * the earlier entry, and looking up an unknown identifier returns null.
 */
package fi.selbenix.maggio.library.login.authentication;

import java.util.HashMap;
import java.util.Map;

public enum Authenticators {
    INSTANCE;

    public final Map<String, Authenticator> mAuthenticators = new HashMap<>();

    public Authenticator getAuthenticator(String identifier) {
        return mAuthenticators.get(identifier);
    }

    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticators.put(authenticator.getIdentifier(), authenticator);
    }
}
