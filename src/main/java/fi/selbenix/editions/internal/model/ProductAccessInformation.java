/*
 * Wraps the product access list read from JSON shaped like {"product_access":[...]}. Both
 * constructors validate, so construction fails unless the list is present and every entry carries
 * a non-empty product tag.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * All-or-none container that lists all known products and corresponding user access
 * information.
 */
public class ProductAccessInformation {
    public static final String KEY_PRODUCT_ACCESS = "product_access";

    public static class Description {
        @SerializedName("product_tag")
        public String productTag;
        public boolean access;
        public String message;
        @SerializedName("action_title") public String actionTitle;
        @SerializedName("action_url") public String actionUrl;
    }

    public static class ProductAccess {
        @SerializedName(KEY_PRODUCT_ACCESS)
        public Description[] productAccessDescriptions;

        /**
         * Private so outside code cannot create an empty container; Gson can still instantiate it
         * reflectively.
         */
        private ProductAccess() {
        }
    }

    public final ProductAccess mProductAccess;

    public static Gson gson() {
        return new GsonBuilder().create();
    }

    public ProductAccessInformation(String jsonRepresentation) {
        mProductAccess = gson().fromJson(jsonRepresentation, ProductAccess.class);
        validate();
    }

    /**
     * The array is stored as given, not copied, so later changes to it show through.
     */
    public ProductAccessInformation(Description[] descriptions) {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = descriptions;
        validate();
    }

    /**
     * Throws IllegalStateException for a missing list or for any entry with a null or empty
     * product tag; an empty list passes.
     */
    private void validate() {
        if (mProductAccess.productAccessDescriptions == null) {
            throw new IllegalStateException("No product access information");
        }
        for (Description description: mProductAccess.productAccessDescriptions) {
            if (description.productTag == null || description.productTag.length() == 0) {
                throw new IllegalStateException("Description is missing a product tag");
            }
        }
    }

    /**
     * Linear scan returning the first entry whose tag equals productTag, or null if none does;
     * productTag must be non-null.
     */
    public Description getDescription(String productTag) {
        for (Description productAccessDescription: mProductAccess.productAccessDescriptions) {
            if (productTag.equals(productAccessDescription.productTag)) {
                return productAccessDescription;
            }
        }
        return null;
    }

    /**
     * Serializes only the inner ProductAccess, producing the same product_access shape the string
     * constructor reads.
     */
    public String getJsonRepresentation() {
        return gson().toJson(mProductAccess);
    }
}
