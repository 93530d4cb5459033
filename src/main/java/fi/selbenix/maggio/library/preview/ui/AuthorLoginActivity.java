/*
 * Login screen for author preview access. It sends the entered username and password as basic
 * authorization to an authentication endpoint and handles the reply as the request's callback. On
 * a 200 response whose JSON says authenticated and which yields at least one account, it saves the
 * raw response for AccountPickerActivity and the encoded credentials in the user profile, then
 * finishes with an OK result. Every failure hides the progress view and shows an alert.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.model.Account;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorLoginActivity extends LoginActivity implements DistributionServiceHelper.DistributionServiceCallback {
    public final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    /**
     * Encoded credentials are held only between performAuthenticationRequest and the handling of
     * its response, where they are cleared.
     */
    public String mEncodedAuth;

    private Account getFirstAccount(JSONObject jsonObject) throws JSONException {
        // first account of the name-sorted list
        List<Account> sortedAccounts = Account.accountsFrom(jsonObject, this);
        // Throws IndexOutOfBoundsException when the accounts array is empty, and onRequestFinished
        // catches it.
        return sortedAccounts.get(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onRequestFinished(URLDownload download, boolean success, Exception exception) {
        int statusCode = download.getHttpStatusCode();
        if (!success || statusCode != 200) {
            showProgressView(false);
            // A 401 means the credentials were rejected; any other status, or a transport failure,
            // is reported as a connection error.
            if (statusCode == 401) {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
            } else {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
            }
            mEncodedAuth = null;
            return;
        }

        try {
            String jsonAuthResponse = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonAuthResponse);
            if (jsonObject.getBoolean("authenticated")) {
                // The result is unused: the call only checks that the accounts parse and that at
                // least one exists, so a bad response fails before anything is stored.
                getFirstAccount(jsonObject);
                mUserProfile.setString("preview.authResponse", jsonAuthResponse);
                // This must run before mEncodedAuth is cleared below.
                mUserProfile.setBasicAuthorization(mEncodedAuth);

                showProgressView(false);
                finishWithOkResult();
            } else {
                showProgressView(false);
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
            }
        } catch (JSONException | IndexOutOfBoundsException e) {
            Log.error("parsing response to json failed", e);
            showProgressView(false);
            final String errorMessage = mLocaleContext.getString(R.string.ui_error_connection_error);
            final String exceptionMessage = e.getLocalizedMessage();
            // When the exception has a message, it follows the connection error text after a
            // colon.
            showExceptionAsAlert((exceptionMessage != null) ? errorMessage + ": " + exceptionMessage : errorMessage, null);
        }
        mEncodedAuth = null;
    }

    @Override
    public void performAuthenticationRequest(String username, String password) {
        // Kept so onRequestFinished can store the credentials in the profile once the server
        // accepts the login.
        mEncodedAuth = NetworkUtils.encodeBasicAuthorization(username, password);
        showProgressView(true);
        // This activity is passed as the DistributionServiceCallback that receives the reply.
        new DistributionServiceHelper("https://author.example", AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                "https://appdata.example/metadata/compat/preview/%s", "").performAuthenticateRequestWithBasicAuthorization(
                NetworkUtils.encodeBasicAuthorization(username, password), this);
    }
}
