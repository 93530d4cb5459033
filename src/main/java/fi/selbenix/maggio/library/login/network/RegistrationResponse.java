/*
 * Gson maps the keys success, error, username and password onto public fields, which the getters
 * simply return; any missing key stays false or null.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a registration response body. On success it carries the credentials the
 * user is signed in with; otherwise the error message to show.
 */
public class RegistrationResponse {
    @SerializedName("success") public boolean mSuccess;
    @SerializedName("error") public String mError;
    /**
     * Null unless the server sent them, so read username and password only after isSuccess is
     * true.
     */
    @SerializedName("username") public String mUsername;
    @SerializedName("password") public String mPassword;

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getError() {
        return mError;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
