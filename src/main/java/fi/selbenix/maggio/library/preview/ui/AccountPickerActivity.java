/*
 * Lets a previewing user pick one of the accounts from the stored authentication response and
 * switch the app to it. onCreate fills a single-choice list from the response saved under
 * "preview.authResponse", checks the row whose server matches the current app config, and routes
 * row clicks to onListItemClick. A click shows the progress bar and hands the account to
 * AuthorUtils. On success the library screen opens and this activity finishes; otherwise a toast
 * reports the failure.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends Activity {
    public ListView mListView;
    public View mProgressBar;
    public AuthorUtils mAuthorUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserProfile userProfile = UserProfile.newInstance(this);
        mAuthorUtils = new AuthorUtils(userProfile);

        setContentView(R.layout.m_pick_organization_activity);

        // Holds the raw JSON that AuthorLoginActivity stores after a successful author login.
        String jsonAuthResponse = userProfile.getString("preview.authResponse");
        mListView = (ListView) findViewById(R.id.m_organizations_list_view);
        if (mListView != null) {
            // from never returns null: empty or malformed data gives an empty adapter, so the list
            // always has one.
            mListView.setAdapter(AccountPickerActivity.AccountAdapter.from(this, jsonAuthResponse));
            // Single choice mode pairs with the adapter's single-choice row layout, so the current
            // account shows as the checked row.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            AppConfig appConfig = userProfile.getAppConfig();
            // Stays -1 when there is no app config or no account matches its server, which leaves
            // every row unchecked.
            int selectedServerIndex = -1;
            if (appConfig != null) {
                selectedServerIndex = findItemPosition(appConfig.serverName);
            }
            if (selectedServerIndex != -1) {
                mListView.setItemChecked(selectedServerIndex, true);
            }
            mListView.setSelection(selectedServerIndex);

            // Clicks are forwarded with the list's adapter and the clicked position; the row view
            // and id are ignored.
            mListView.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) ->
                    onListItemClick((AccountPickerActivity.AccountAdapter) mListView.getAdapter(), position));
        }

        // The progress bar stays hidden until an account switch starts in onListItemClick.
        mProgressBar = findViewById(R.id.m_organizations_progress_bar);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Linear search by server name over the adapter rows. It returns the first matching index, or
     * -1 when the list is absent, the name is empty, or nothing matches.
     */
    private int findItemPosition(String serverName) {
        if (mListView == null) {
            return -1;
        }
        if (TextUtils.isEmpty(serverName)) {
            Log.warn("cannot find position, no serverName given");
            return -1;
        }
        AccountPickerActivity.AccountAdapter adapter = (AccountPickerActivity.AccountAdapter)mListView.getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; ++i) {
            Account account = adapter.getItem(i);
            if (account == null) {
                continue;
            }
            if (account.server.equals(serverName)) {
                Log.verbose("found position %d for serverName %s", i, serverName);
                return i;
            }
        }
        Log.warn("could not find position for %s", serverName);
        return -1;
    }

    public void onListItemClick(AccountAdapter adapter, int clickedItemIndex) {
        Account account = adapter.getItem(clickedItemIndex);
        // Returns quietly if the row holds no account or onCreate has not set up the progress bar
        // and AuthorUtils.
        if (account == null || mProgressBar == null || mAuthorUtils == null) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The callback handles the result and also hides the progress bar, so the bar stays
        // visible until the switch reports back.
        mAuthorUtils.switchSelectedAccount(this, account, success -> {
            if (success) {
                // finish removes the picker from the back stack, so pressing back after a
                // successful switch does not return here.
                startActivity(new Intent(this, LibraryActivity.class));
                finish();
            } else {
                Toast.makeText(this, "Error loading account config.", Toast.LENGTH_SHORT).show();
            }

            mProgressBar.setVisibility(View.GONE);
        });
    }

    /**
     * Array adapter that shows each account through its toString, which is the account name.
     */
    public static class AccountAdapter extends ArrayAdapter<Account> {
        public AccountAdapter(Context context, List<Account> values) {
            super(context, android.R.layout.simple_list_item_single_choice, values);
        }

        /**
         * Builds an adapter from the raw auth JSON. It logs and falls back to an empty list when
         * the text is empty or fails to parse; parsed accounts arrive already sorted by name.
         */
        public static AccountAdapter from(Context context, String jsonAuthResponse) {
            if (TextUtils.isEmpty(jsonAuthResponse)) {
                Log.warn("no accounts data available");
                return new AccountPickerActivity.AccountAdapter(context, Collections.<Account>emptyList());
            }

            try {
                List<Account> accounts = Account.accountsFrom(jsonAuthResponse, context);
                return new AccountPickerActivity.AccountAdapter(context, accounts);
            } catch (JSONException e) {
                Log.error("parsing accounts from author response failed", e);
                return new AccountPickerActivity.AccountAdapter(context, Collections.<Account>emptyList());
            }
        }
    }
}
