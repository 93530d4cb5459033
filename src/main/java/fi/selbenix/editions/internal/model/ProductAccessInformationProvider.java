/*
 * Caches product access data on top of the default SharedPreferences; configure must run first.
 * getProductAccessInformation lazily parses and caches the stored JSON. Both setters write the
 * preference, update or clear the cache, then notify the listener on the main thread.
 */
package fi.selbenix.editions.internal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Enum singleton that provides access to the current user's access information for the products
 * described by {@link ProductAccessInformation} container.
 */
public enum ProductAccessInformationProvider {
    INSTANCE;

    public interface UpdateListener {
        void onProductAccessUpdated();
    }

    public static final String KEY_PREFIX =
        "fi.selbenix.editions.internal.model.ProductAccessInformationProvider.";
    public static final String KEY_PRODUCT_ACCESS = KEY_PREFIX + "PRODUCT_ACCESS";

    public SharedPreferences mPreferences;
    public UpdateListener mUpdateListener;
    public ProductAccessInformation mProductAccessInformation;

    /**
     * The listener is read when the posted task runs on the main thread, not when it is posted, so
     * the notice reaches whichever listener is set at that moment.
     */
    private void postUpdate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mUpdateListener != null) {
                    mUpdateListener.onProductAccessUpdated();
                }
            }
        });
    }

    /**
     * Only the first call takes effect; later calls with another context are ignored.
     */
    public void configure(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public void setUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    /**
     * Returns null when nothing is stored. Stored JSON that fails validation throws and leaves the
     * cache empty, so each later call parses it again.
     */
    public ProductAccessInformation getProductAccessInformation() {
        synchronized (this) {
            if (mProductAccessInformation != null) {
                return mProductAccessInformation;
            }

            String jsonRepresentation = mPreferences.getString(KEY_PRODUCT_ACCESS, null);

            if (jsonRepresentation == null) {
                return null;
            }

            mProductAccessInformation = new ProductAccessInformation(jsonRepresentation);

            return mProductAccessInformation;
        }
    }

    /**
     * The string is not parsed here, so invalid JSON surfaces at the next get. Clearing the cache
     * is enough because apply updates the in-memory preferences at once.
     */
    public void setProductAccessInformation(String productAccessJson) {
        if (productAccessJson != null) {
            mPreferences.edit()
                .putString(KEY_PRODUCT_ACCESS, productAccessJson)
                .apply();
        } else {
            mPreferences.edit()
                .remove(KEY_PRODUCT_ACCESS)
                .apply();
        }

        synchronized (this) {
            mProductAccessInformation = null;
        }

        postUpdate();
    }

    /**
     * Caches the given instance directly instead of re-parsing the JSON it writes; a null argument
     * throws before anything is stored.
     */
    public void setProductAccessInformation(ProductAccessInformation productAccessInformation) {
        String jsonRepresentation = productAccessInformation.getJsonRepresentation();

        mPreferences.edit()
            .putString(KEY_PRODUCT_ACCESS, jsonRepresentation)
            .apply();

        synchronized (this) {
            mProductAccessInformation = productAccessInformation;
        }

        postUpdate();
    }

}
