/*
 * Turns a product-details response bundle into InAppBillingProduct objects, returning null on any
 * failure.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.os.Bundle;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseProductDetails {

    public static ArrayList<InAppBillingProduct> parseProductResult(Bundle products)
    {
        // A missing RESPONSE_CODE defaults to -1, so only an explicit 0 counts as success.
        int response = products.getInt("RESPONSE_CODE", -1);
        if (response != 0) {
            return null;
        }

        ArrayList<String> responseList = products.getStringArrayList("DETAILS_LIST");
        if (null == responseList) {
            return null;
        }

        ArrayList<InAppBillingProduct> productList = new ArrayList<>();
        // One unparsable entry discards the whole result rather than returning a partial list; an
        // empty DETAILS_LIST yields an empty list, not null.
        for (String thisResponse : responseList) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(thisResponse);
                productList.add(new InAppBillingProduct(jsonObject));
            } catch (JSONException e) {
                Log.error(e);
                return null;
            }
        }
        return productList;
    }
}
