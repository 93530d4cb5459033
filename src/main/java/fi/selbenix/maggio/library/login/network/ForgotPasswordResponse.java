/*
 * Gson fills the public fields from the JSON keys success and error. A missing success stays
 * false, so an empty body reads as a failure.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a forgot password response body: whether the reset was started, and the
 * error message to show when it was not.
 */
public class ForgotPasswordResponse {
    @SerializedName("success") public boolean mSuccess;
    @SerializedName("error") public String mError;

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getError() {
        return mError;
    }
}
