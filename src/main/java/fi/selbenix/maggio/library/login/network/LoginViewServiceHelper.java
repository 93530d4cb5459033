/*
 * Starts the network requests for the login screens and turns their responses into callbacks. The
 * two authentication variants, one with username and password sent as Basic authorization and one
 * with an external token sent under the authenticator's header scheme, go through the distribution
 * service's content service. Both end in onAuthenticationRequestFinished. That method checks the
 * response, marks the user as signed in, stores a bearer token and product access info or Basic
 * credentials on the UserProfile, and reports an AuthenticationResult. Forgot password and
 * registration send JSON POST bodies through the download queue and give their listeners a parsed
 * response, or null on failure.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.model.AppInfoProvider;
import fi.selbenix.maggio.library.model.AppInfoProviderHolder;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has helper methods for performing login view requests.
 */
public class LoginViewServiceHelper {
    /**
     * Gets exactly one AuthenticationResult per completed request, with type SUCCESS, UNAUTHORIZED
     * or ERROR.
     */
    public interface AuthenticationListener {
        void onAuthenticationFinished(AuthenticationResult authenticationResult);
    }

    /**
     * Gets the parsed response on an HTTP 200, 201 or 206 success, and null in every other case.
     */
    public interface ForgotPasswordListener {
        void onForgotPasswordFinished(ForgotPasswordResponse forgotPasswordResponse);
    }

    public interface RegistrationListener {
        void onRegistrationFinished(RegistrationResponse response);
    }

    /**
     * The queue and its factory carry the forgot password and registration requests. The provider
     * gets the product access JSON after a token login.
     */
    public final IUrlDownloadQueue mUrlDownloadQueue;
    public final ProductAccessInformationProvider mProductAccessInformationProvider;
    public final IDistributionServiceProvider mDistributionServiceProvider;
    /**
     * Same text as the key that getAuthToken reads from the authentication response.
     */
    public static final String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";

    public LoginViewServiceHelper(IUrlDownloadQueue urlDownloadQueue,
                           ProductAccessInformationProvider productAccessInformationProvider,
                           IDistributionServiceProvider distributionServiceProvider) {
        mUrlDownloadQueue = urlDownloadQueue;
        mProductAccessInformationProvider = productAccessInformationProvider;
        mDistributionServiceProvider = distributionServiceProvider;
    }

    /**
     * This method will perform an authentication request with username and password
     * provided.
     *
     * @param username              Proper username.
     * @param password              Proper password.
     * @param userProfile           A {@link UserProfile} instance to associate with the authentication
     * @param authenticationListener Call back to be notified when authentication is finished
     * @see #performAuthenticationRequest(String, Authenticator, UserProfile, AuthenticationListener)
     */
    public void performAuthenticationRequest(final String username,
                                      final String password,
                                      final UserProfile userProfile,
                                      final AuthenticationListener authenticationListener) {

        // Sends the credentials as an encoded Basic authorization value. The raw username and
        // password are also passed to the completion handler, so Basic credentials can be stored
        // if the response has no bearer token.
        mDistributionServiceProvider.newContentService().performAuthenticateRequestWithBasicAuthorization(
            NetworkUtils.encodeBasicAuthorization(username, password),
            (download, success, error) -> {
                onAuthenticationRequestFinished(download, success, error, userProfile, username, password, authenticationListener, mProductAccessInformationProvider);
            }
        );
    }

    /**
     * This method will perform a forgot password request with email provided.
     *
     * @param email The email for which to request a password reminder.
     * @param url   The URL for which to perform request.
     * @param forgotPasswordListener Listener to be called on success or failure
     */
    public void performForgotPasswordRequest(String email, String url, ForgotPasswordListener forgotPasswordListener) {

        // A string that cannot be parsed into a URL throws at once, before any download is
        // created, and the listener is never called.
        final URL forgotPasswordDownloadUrl = URLDownload.getUrlFromString(url);
        if (forgotPasswordDownloadUrl == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        URLDownload forgotPasswordDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(forgotPasswordDownloadUrl);
        forgotPasswordDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        forgotPasswordDownload.setContentType("application/json");

        ForgotPasswordRequest request = new ForgotPasswordRequest(email);
        // Gson turns the request object into a body such as {"email":"..."}, using the
        // @SerializedName key, and the body is then sent as UTF-8 bytes.
        String requestBodyJSON = new GsonBuilder().create().toJson(request);
        byte[] requestBodyBytes = requestBodyJSON.getBytes(Charset.forName("UTF-8"));

        forgotPasswordDownload.setBytesToUpload(requestBodyBytes);
        forgotPasswordDownload.setListener(
            new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean success, Exception error) {
                    int httpStatusCode = download.getHttpStatusCode();
                    // A request counts as successful only if the transfer succeeded and the status
                    // is 200, 201 or 206. A 204, a 4xx or a transport failure all go to the null
                    // branch.
                    if (success && (httpStatusCode == 200
                            || httpStatusCode == 201
                            || httpStatusCode == 206)) {
                        String responseDataStr = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                        // The body is parsed with Gson into ForgotPasswordResponse, and that
                        // object is passed on as the result.
                        ForgotPasswordResponse response = new GsonBuilder().create().fromJson(responseDataStr, ForgotPasswordResponse.class);
                        forgotPasswordListener.onForgotPasswordFinished(response);
                    } else {
                        forgotPasswordListener.onForgotPasswordFinished(null);
                    }
                }
            });
        // The analytics event is written before queueing, so it records that the request started
        // whether or not it later succeeds.
        LibraryAnalytics.INSTANCE.write(Event.create("Forgot password request started"));
        mUrlDownloadQueue.queueDownload(forgotPasswordDownload);
    }

    /**
     * This method will perform a registration request with the user data provided.
     * @param userData User data to send as a JSON object.
     * @param url Register url to use for registration.
     * @param registrationListener Listener that will be called when registration request
     *                             finishes.
     */
    public void performRegisterUserRequest(HashMap<String, String> userData, String url, RegistrationListener registrationListener) {

        // Same URL check as the forgot password flow, so an invalid url throws
        // IllegalStateException to the caller.
        final URL registerDownloadUrl = URLDownload.getUrlFromString(url);
        if (registerDownloadUrl == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        URLDownload forgotPasswordDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(registerDownloadUrl);
        forgotPasswordDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        forgotPasswordDownload.setContentType("application/json");

        JSONObject userRegistrationData = new JSONObject(userData);
        byte[] requestBodyBytes = userRegistrationData.toString().getBytes(Charset.forName("UTF-8"));
        forgotPasswordDownload.setBytesToUpload(requestBodyBytes);

        forgotPasswordDownload.setListener(
                new URLDownload.Listener() {
                    @Override
                    public void onCompletion(URLDownload download, boolean success, Exception error) {
                        int httpStatusCode = download.getHttpStatusCode();
                        // Same success rule as forgot password: the transfer must succeed with
                        // status 200, 201 or 206, otherwise the listener gets null.
                        if (success && (httpStatusCode == 200
                                || httpStatusCode == 201
                                || httpStatusCode == 206)) {
                            String responseDataStr = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                            RegistrationResponse response = new GsonBuilder().create().fromJson(responseDataStr, RegistrationResponse.class);
                            registrationListener.onRegistrationFinished(response);
                        } else {
                            registrationListener.onRegistrationFinished(null);
                        }
                    }
                });
        LibraryAnalytics.INSTANCE.write(Event.create("Registration request started"));
        mUrlDownloadQueue.queueDownload(forgotPasswordDownload);
    }

    /**
     * This method will perform an authentication request with token and
     * authenticator provided.
     *
     * @param token         Token received from external authentication service.
     * @param authenticator Authenticator type.
     * @param userProfile   Current user profile.
     * @param authenticationListener Call back to be notified when authentication is finished
     * @see #performAuthenticationRequest(String, String, UserProfile, AuthenticationListener)
     */
    public void performAuthenticationRequest(String token,
                                      Authenticator authenticator,
                                      UserProfile userProfile,
                                      AuthenticationListener authenticationListener) {

        // Builds the header value as scheme, a space and the token. For example, a scheme of
        // "Bearer" with token "abc" gives "Bearer abc".
        mDistributionServiceProvider.newContentService().performAuthenticateRequestWithAuthorizationHeader(
            authenticator.getAuthorizationHeaderScheme() + " " + token,
            (download, success, error) -> {
                // Passes a made-up username made of the UserProfile extauth prefix plus the
                // authenticator's display name, and a null password. A status 200 response without
                // a bearer token therefore takes the UNAUTHORIZED branch, because no Basic
                // credentials can be built.
                onAuthenticationRequestFinished(
                    download,
                    success,
                    error,
                    userProfile,
                    "fi.selbenix.maggio.library.UserProfile.extauth" + authenticator.getDisplayName(),
                    null,
                    authenticationListener,
                    mProductAccessInformationProvider);
            }
        );
    }

    // ------------------
    // Helper methods
    // ------------------

    /**
     * Helper method called on authentication request completion.
     */
    public static void onAuthenticationRequestFinished(
        final URLDownload download,
        final boolean success,
        final Throwable error,
        final UserProfile userProfile,
        final String username,
        final String password,
        final AuthenticationListener authenticationListener,
        final ProductAccessInformationProvider productAccessInformationProvider) {

        // Only HTTP 200 with a successful transfer counts. A 201 or any other status goes to
        // postLoginError with no preset type.
        int httpStatusCode = download.getHttpStatusCode();
        boolean authenticationSucceeded = (success && (httpStatusCode == 200));
        if (authenticationSucceeded) {
            String responseDataStr = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
            // A body that is not valid JSON gives null here, and getAuthToken then gives null too.
            // In the password flow that still succeeds and stores Basic credentials.
            JSONObject responseObject = getJSONResponse(responseDataStr);
            // Authentication succeeded. Login succeeded.
            String authToken = getAuthToken(responseObject);

            // The analytics and app info signed-in flags are set as soon as a 200 arrives, before
            // the token or credentials are checked. The app info provider may be absent, which is
            // why it is checked for null.
            LibraryAnalytics.INSTANCE.setSignedIn(true);
            AppInfoProvider appInfoProvider = AppInfoProviderHolder.INSTANCE.getAppInfoProvider();
            if (appInfoProvider != null) {
                appInfoProvider.setSignedIn(true);
            }

            LibraryAnalytics.INSTANCE.write(Event.create("Sign in successful"));
            if (authToken != null) {
                // Store the access token to user profile and product access info to the provider.
                String productAccess = null;

                try {
                    // If "product_access" is missing or not an array, the exception is only
                    // logged, productAccess stays null, and that null is still stored on the
                    // provider.
                    JSONArray productAccessArray = responseObject.getJSONArray("product_access");
                    JSONObject productAccessJsonObject = new JSONObject();
                    productAccessJsonObject.put("product_access", productAccessArray);
                    productAccess = productAccessJsonObject.toString();
                } catch (Exception e) {
                    Log.warn("Couldn't get product access info: " + e);
                }
                userProfile.setTokenAuthorization(authToken);
                // The rebuilt value always has the form {"product_access":[...]}, with only that
                // key kept from the response.
                productAccessInformationProvider.setProductAccessInformation(productAccess);
            } else if (username == null || password == null) {
                // This branch is reached only without a token and without full credentials, such
                // as in the external token flow. The explicit UNAUTHORIZED type skips the 401
                // check in postLoginError.
                postLoginError(download, authenticationListener, httpStatusCode, AuthenticationResult.ResultType.UNAUTHORIZED);
                return;
            } else {
                // Create basic authorization to profile.
                String basicAuthToken = NetworkUtils.encodeBasicAuthorization(username, password);
                // Without a bearer token, the profile keeps the same encoded Basic value that was
                // sent with the request.
                userProfile.setBasicAuthorization(basicAuthToken);
            }
            // This runs for both the token and the Basic paths. In the external flow it stores the
            // prefixed authenticator name as the user name.
            userProfile.setUserName(username);
            AuthenticationResult result = new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null, download);
            authenticationListener.onAuthenticationFinished(result);
        } else {
            // A null type makes postLoginError choose between UNAUTHORIZED and ERROR from the
            // status and the body.
            postLoginError(download, authenticationListener, httpStatusCode, null);
        }
    }

    /**
     * An explicit resultType always wins. Otherwise a 401 with a non-empty body gives
     * UNAUTHORIZED, and anything else gives ERROR. For example, a 401 with an empty body or a 500
     * gives ERROR. The response text is attached as errorJson in every case.
     */
    public static void postLoginError(final URLDownload download, final AuthenticationListener authenticationListener, final int httpStatusCode, AuthenticationResult.ResultType resultType) {
        if (resultType != null) {
            authenticationListener.onAuthenticationFinished(new AuthenticationResult(resultType, download.getResponseAsUTF8String(), download));
        } else if (download.getDownloadedBytes().length > 0 && httpStatusCode == 401) {
            authenticationListener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, download.getResponseAsUTF8String(), download));
        } else {
            authenticationListener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.ERROR, download.getResponseAsUTF8String(), download));
        }
    }

    /**
     * Helper method to get authentication token from JSON.
     */
    public static String getAuthToken(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // A missing key makes getString throw JSONException, which is turned into null, so
                // a response without a token returns null instead of failing.
                return jsonObject.getString("maggio_bearer_token");
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Helper method to get JSONObject from data.
     */
    public static JSONObject getJSONResponse(String data) {
        try {
            // An empty or malformed body such as "<html>" throws JSONException, which is
            // swallowed, so null is returned instead.
            return new JSONObject(data);
        } catch (JSONException e) {
        }
        return null;
    }
}
