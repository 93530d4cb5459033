/*
 * Parses the accounts listed in an authentication response into name-sorted Account objects, each
 * with a display name, a server name and an app identifier chosen for the running build's
 * variants. accountsFrom reads every entry of the accounts array, resolves each identifier through
 * getRichieAppIdentifier, and sorts the result with compareTo. A missing required key anywhere
 * throws JSONException to the caller.
 */
package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import fi.selbenix.maggio.reader.model.VariantConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Comparable<Account> {
    public String name;
    public String server;
    public String richieAppId;

    @Override
    public String toString() {
        return name;
    }

    public static List<Account> accountsFrom(String rawJSON, Context context) throws JSONException {
        return accountsFrom(new JSONObject(rawJSON), context);
    }

    public static List<Account> accountsFrom(JSONObject authResponseJSON, Context context) throws JSONException {
        JSONArray accounts = authResponseJSON.getJSONArray("accounts");

        List<Account> sortedAccounts = new ArrayList<>(accounts.length());
        for (int i = 0; i < accounts.length(); i++) {
            Account account = new Account();
            JSONObject json = accounts.getJSONObject(i);
            account.name = json.getString("name");
            account.server = json.getString("server_name");
            account.richieAppId = getRichieAppIdentifier(json, context);
            sortedAccounts.add(account);
        }

        // The order is case-insensitive, so "beta" sorts before "Gamma", and toString makes these
        // names the visible list text.
        Collections.sort(sortedAccounts);
        return sortedAccounts;
    }

    public static String getRichieAppIdentifier(JSONObject jsonObject, Context context) throws JSONException {
        String result = null;
        if (jsonObject.has("richie_app_ids")) {
            JSONObject richieAppIds = jsonObject.getJSONObject("richie_app_ids");
            // Variants are tried in the order the configurator returns them, and the first one
            // present wins; with variants [a, b] and only b in the map, b's value is used.
            for (String variant : VariantConfigurator.buildPrioritizedSupportedVariantsList(context)) {
                if (richieAppIds.has(variant)) {
                    result = richieAppIds.getString(variant);
                    break;
                }
            }
        }
        // Falls back to the retina identifier when no variant matched or the matched value is the
        // text "null"; if that fallback key is absent, getString throws JSONException.
        if (result == null || result.equals("null")) {
            result = jsonObject.getString("richie_app_id_retina");
        }
        return result;
    }

    @Override
    public int compareTo(Account other) {
        // Lowercasing with a fixed locale keeps the order the same whatever the device language
        // is.
        String left = name.toLowerCase(Locale.US);
        String right = other.name.toLowerCase(Locale.US);
        return left.compareTo(right);
    }
}
