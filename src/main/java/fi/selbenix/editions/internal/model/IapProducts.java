package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Details for the in-app purchases of an Issue.
 */
public class IapProducts {
    /** In-app purchase product definition for purchase of an entire periodical. */
    public static class SubscriptionProduct {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;
        @SerializedName("product_tags")
        public String[] productTags;

        @Override
        public String toString() {
            return "SubscriptionProducts{" +
                    "kind='" + kind + '\'' +
                    ", identifier='" + identifier + '\'' +
                    ", autorenewing=" + autorenewing +
                    ", months=" + months +
                    ", productTags=" + Arrays.toString(productTags) +
                    '}';
        }

        /**
         * Throws NullPointerException on a null identifier.
         */
        public static boolean isConsumableProduct(String identifier) {
            return identifier.endsWith(".d24h");
        }
    }

    /** In-app purchase product definition for purchase of a single issue. */
    @SerializedName("single_product_id")
    public String singleProductIdentifier;

    /** Identifier or null. */
    @SerializedName("bundle_product")
    public String bundleProduct;

    /** Description of purchases, e.g. "Purchasing subscription or single publications" */
    @SerializedName("purchases_description")
    public String purchasesDescription;

    /** @see SubscriptionProduct */
    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;

    public IapProducts () {
    }

    /**
     * Produces a comma-separated list of subscription product identifiers.
     * @return a CSV
     */
    public String getSubscriptionProductIdentifiersCsv() {
        // Returns null, not an empty string, when no subscription list was parsed; an empty array
        // gives "".
        if (subscriptionProducts == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < subscriptionProducts.length; index++) {
            if (index > 0) {
                sb.append(",");
            }
            sb.append(subscriptionProducts[index].identifier);
        }
        return sb.toString();
    }

    /**
     * Only the single and bundle identifiers are printed; subscriptions and description are left
     * out.
     */
    @Override
    public String toString() {
        return "IapProducts {" +
                "singleProductIdentifier=" + singleProductIdentifier +
                ", bundleProduct='" + bundleProduct + "'"
        + "}";
    }

}
