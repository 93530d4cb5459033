/*
 * Splits a login across several calls. startLogin begins it from an activity, that activity hands
 * every onActivityResult back, and the ResultListener given to startLogin receives the outcome. On
 * success the id token is sent under the scheme returned by getAuthorizationHeaderScheme.
 */
package fi.selbenix.maggio.library.login.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * An external sign-in service. Implementations are named in the app's resources, created by
 * AuthenticatorCreator through their no-argument constructor, and registered in Authenticators
 * under their identifier when the app config has a matching external authenticator.
 */
public interface Authenticator {
    /**
     * Told once per startLogin: with the service's id token, or with an error (cancelled is true
     * when the user backed out; the exception may then be null).
     */
    interface ResultListener {
        void onSuccess(String idToken);

        /**
         * Check cancelled before using e, because a cancel can come with a null exception.
         */
        void onError(boolean cancelled, Exception e);
    }

    /** Matches the identifier of an external authenticator in the app config. */
    String getIdentifier();

    String getDisplayName();

    /** Scheme of the Authorization header that carries the id token, e.g. "Bearer". */
    String getAuthorizationHeaderScheme();

    void init(Context context);

    void startLogin(Activity activity, ResultListener resultListener);

    /** The activity that started the login passes on every activity result it gets meanwhile. */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
