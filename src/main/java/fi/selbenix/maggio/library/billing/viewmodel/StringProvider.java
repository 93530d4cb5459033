/*
 * Supplies every text the purchase screen shows. Descriptions, names and the product type come
 * from the constructor. Error and button texts are looked up as localized resources through
 * LocaleContext. Button and screen titles are built from product fields. ViewModel calls these
 * getters while it builds buttons and reports errors.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

public class StringProvider {
    /**
     * Selects the wording of single-purchase buttons; any value other than these two falls through
     * to the generic "unknown" text.
     */
    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    public final LocaleContext mLocaleContext;
    public final String mIssueDescription;
    public final String mPurchasesDescription;
    public final String mProductName;
    public final String mName;
    public final int mProductsType;

    public StringProvider(LocaleContext localeContext,
                          String issueDescription,
                          String purchasesDescription,
                          String productName,
                          String name,
                          int productsType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productsType;
    }

    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }

    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    /**
     * Bundle products skip localization entirely and yield title, a space, then price. Every other
     * product gets a localized string with the price as its format argument, chosen by
     * mProductsType.
     */
    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {

        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        }

        String formatString;
        if (mProductsType == PRODUCT_TYPE_MAGAZINE) {
            formatString = mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
        } else if (mProductsType == PRODUCT_TYPE_BOOK) {
            formatString = mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
        } else {
            formatString = mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
        }

        return formatString;
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    /**
     * Both the product title and the price are passed as format arguments to the localized
     * subscription text.
     */
    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription, product.title, product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    /**
     * Returns null if both parts are null, or whichever one is present. If the name already begins
     * with the product name, it is used alone to avoid repeating it: productName "Daily" with name
     * "Daily Weekend" gives "Daily Weekend", while name "Issue 5" gives "Daily Issue 5".
     */
    public String getTitle() {
        if (mProductName == null && mName == null) {
            return null;
        }

        if (mProductName == null) {
            return mName;
        }

        if (mName == null) {
            return mProductName;
        }

        if (mName.startsWith(mProductName)) {
            return mName;
        }

        return mProductName + " " + mName;
    }
}
