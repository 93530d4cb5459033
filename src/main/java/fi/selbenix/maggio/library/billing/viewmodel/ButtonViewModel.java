/*
 * Immutable description of one purchase-screen button: its label, the billing product it acts on
 * and one of four type constants. ViewModel creates these, with a null product for sign-in and
 * restore, and hands the list to its layout callback.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import androidx.annotation.IntDef;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ButtonViewModel {
    public static final int TYPE_SIGN_IN  = 0;
    public static final int TYPE_RESTORE  = 1;
    public static final int TYPE_SINGLE   = 2;
    public static final int TYPE_SUBSCRIPTION = 3;

    public final String mTitle;
    public final InAppBillingProduct mProduct;
    public final @ButtonType int mType;

    public ButtonViewModel(String title, InAppBillingProduct product, @ButtonType int type) {
        mTitle = title;
        mProduct = product;
        mType = type;
    }

    public InAppBillingProduct getProduct() {
        return mProduct;
    }

    public String getTitle() {
        return mTitle;
    }

    public @ButtonType int getType() {
        return mType;
    }

    /**
     * SOURCE retention drops the annotation from compiled classes, so the allowed values are
     * checked only by lint tools at build time, not at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
                TYPE_SIGN_IN,
                TYPE_RESTORE,
                TYPE_SINGLE,
                TYPE_SUBSCRIPTION
            })
    public @interface ButtonType {
    }
}
