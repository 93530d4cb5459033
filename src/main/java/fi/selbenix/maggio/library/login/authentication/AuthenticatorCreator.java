/*
 * Creates authenticators by reflection from fully qualified class names and keeps only those whose
 * getIdentifier() matches an identifier in the config array. Each one kept is first initialised
 * with the Context and then registered in the Authenticators singleton.
 */
package fi.selbenix.maggio.library.login.authentication;

import android.content.Context;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.io.model.AppConfig;

public class AuthenticatorCreator {
    public static void createAuthenticators(String[] externalAuthenticators,
                                             AppConfig.ExternalAuthenticatorConfig[] configs,
                                             Context context) {
        for (String externalAuthenticator : externalAuthenticators) {
            Authenticator authenticator;
            try {
                // This needs an accessible no-arg constructor. Any failure, including a
                // ClassCastException from a class that is not an Authenticator, is logged and that
                // name is skipped.
                authenticator = (Authenticator) Class.forName(externalAuthenticator).newInstance();
            } catch (Exception e) {
                Log.error(e);
                continue;
            }

            if (hasConfig(configs, authenticator.getIdentifier())) {
                authenticator.init(context);
                Authenticators.INSTANCE.setAuthenticator(authenticator);
            }
        }
    }

    public static boolean hasConfig(AppConfig.ExternalAuthenticatorConfig[] externalAuthenticatorConfigs,
                                    String identifier) {
        // Returns false for an empty array, and a config whose identifier is null simply does not
        // match.
        for (AppConfig.ExternalAuthenticatorConfig config : externalAuthenticatorConfigs) {
            if (identifier.equals(config.identifier)) {
                return true;
            }
        }

        return false;
    }
}
