package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * This class represents a forgot password request body. It carries the email address for which
 * the password reset is requested.
 */
public class ForgotPasswordRequest {
    /**
     * Serialized as {"email": ...}, with the key set by the annotation rather than the field name.
     */
    @SerializedName("email") public String mEmail;
    public ForgotPasswordRequest(String email) {
        mEmail = email;
    }
}
