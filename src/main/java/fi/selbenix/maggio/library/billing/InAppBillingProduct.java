/*
 * A product listing from the billing service, with seven final fields and a mutable bundle flag.
 * The JSON constructor reads the service's field names and passes them to the plain constructor.
 * equals and hashCode use the seven final fields but not the bundle flag, so two products that
 * differ only in that flag are equal. The analytics helpers turn the micros amount into a
 * two-decimal price and turn the type plus the flag into a label.
 */
package fi.selbenix.maggio.library.billing;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingProduct {
    /**
     * Starts false and can only be changed through setIsBundleProduct after construction. It is
     * not part of equality or hashing.
     */
    public boolean mIsBundleProduct;
    public final String type;
    public final String identifier;
    public final String price;
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;

    /**
     * Every key is read with getString or getLong, so a missing key throws JSONException and no
     * product is built.
     */
    public InAppBillingProduct(JSONObject jSONObject) throws JSONException {
        this(jSONObject.getString("productId"), jSONObject.getString("type"), jSONObject.getString("price"),
                jSONObject.getLong("price_amount_micros"), jSONObject.getString("price_currency_code"),
                jSONObject.getString("title"), jSONObject.getString("description"));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || InAppBillingProduct.class != obj.getClass()) {
            return false;
        }
        InAppBillingProduct inAppBillingProduct = (InAppBillingProduct) obj;
        // The String fields are dereferenced, so equality requires them to be non-null. The plain
        // constructor does not check this.
        return this.priceAmountMicros == inAppBillingProduct.priceAmountMicros && this.identifier.equals(inAppBillingProduct.identifier) && this.type.equals(inAppBillingProduct.type) && this.price.equals(inAppBillingProduct.price) && this.priceCurrencyCode.equals(inAppBillingProduct.priceCurrencyCode) && this.title.equals(inAppBillingProduct.title) && this.description.equals(inAppBillingProduct.description);
    }

    public BigDecimal getPriceForAnalytics() {
        BigDecimal bigDecimal = new BigDecimal(1000000);
        // Divides micros by one million to two decimal places. Rounding mode 6 is HALF_EVEN:
        // 1990000 gives 1.99, 1995000 gives 2.00, and 1985000 gives 1.98.
        return new BigDecimal(this.priceAmountMicros).divide(bigDecimal, 2, 6);
    }

    /**
     * "inapp" becomes "bundle" or "single" depending on the bundle flag, and "subs" becomes
     * "subscription". Any other type throws IllegalStateException, so this must only be called on
     * the two known types.
     */
    public String getTypeForAnalytics() {
        char c;
        String str = this.type;
        int hashCode = str.hashCode();
        if (hashCode != 100343516) {
            if (hashCode == 3541555 && str.equals("subs")) {
                c = 1;
            } else {
                c = 65535;
            }
        } else {
            if (str.equals("inapp")) {
                c = 0;
            } else {
                c = 65535;
            }
        }
        if (c != 0) {
            if (c == 1) {
                return "subscription";
            }
            throw new IllegalStateException("unknown product type");
        } else if (isBundleProduct()) {
            return "bundle";
        } else {
            return "single";
        }
    }

    @Override
    public int hashCode() {
        int result = this.identifier.hashCode();
        result = result * 31 + this.type.hashCode();
        result = result * 31 + this.price.hashCode();
        // Folds the upper and lower 32 bits of the long together, the same way Long.hashCode does.
        result = result * 31 + (int) (this.priceAmountMicros ^ (this.priceAmountMicros >>> 32));
        result = result * 31 + this.priceCurrencyCode.hashCode();
        result = result * 31 + this.title.hashCode();
        return result * 31 + this.description.hashCode();
    }

    public boolean isBundleProduct() {
        return this.mIsBundleProduct;
    }

    public void setIsBundleProduct(boolean isBundleProduct) {
        this.mIsBundleProduct = isBundleProduct;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("InAppBillingProduct{identifier='");
        builder.append(this.identifier).append('\'').append(", type='");
        builder.append(this.type).append('\'').append(", price='");
        builder.append(this.price).append('\'').append(", priceAmountMicros='");
        builder.append(this.priceAmountMicros);
        builder.append('\'');
        builder.append(", priceCurrencyCode='");
        builder.append(this.priceCurrencyCode).append('\'').append(", title='");
        builder.append(this.title).append('\'').append(", description='");
        return builder.append(this.description).append('\'').append('}').toString();
    }

    /**
     * Stores the values as given, with no validation. The bundle flag is left false.
     */
    public InAppBillingProduct(String identifier, String type, String price, long priceAmountMicros, String priceCurrencyCode, String title, String description) {
        this.identifier = identifier;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }
}
