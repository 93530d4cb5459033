/*
 * Reaches members of AdManager and a user-agent singleton through reflection, so callers can
 * create a manager, read its MRAID file or user token and invalidate it without calling those
 * members directly. Each lookup helper only finds a declared Method by name and parameter types,
 * and the matching wrapper makes it accessible and invokes it. Lookup or invocation failures
 * become IllegalStateException, except in invalidate, which logs them.
 */
package fi.selbenix.maggio.library.util;

import android.app.Application;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.IUserAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AdsPrivateApi {
    /**
     * Calls the static factory with a null receiver and passes true as its final boolean argument;
     * setAccessible lets the call through whatever the factory's visibility. Any reflection
     * failure, including an exception thrown by the factory itself, is rethrown as
     * IllegalStateException.
     */
    public static AdManager createAdManager(final Application application,
                                            final String sdkToken,
                                            final StorageOption storageOption,
                                            final IAppdataNetworking networking)
    {
        try {
            // create(Application,String,StorageOption,IAppdataNetworking,boolean)
            final Method factory = getAdManagerFactory();
            factory.setAccessible(true);
            return (AdManager) factory.invoke(null, application, sdkToken, storageOption, networking, true);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parameter list must match the declared factory exactly, with boolean as the primitive
     * type, or getDeclaredMethod throws NoSuchMethodException.
     */
    public static Method getAdManagerFactory() throws Exception {
        return AdManager.class.getDeclaredMethod("create",
                Application.class,
                String.class,
                StorageOption.class,
                IAppdataNetworking.class,
                boolean.class);
    }

    public static Method getGetMraidFileMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getMraidFile");
    }

    public static Method getGetUserTokenMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getUserToken", IAnalyticsUserTokenDownloader.TokenListener.class);
    }

    public static Method getInvalidateMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("invalidate");
    }

    /**
     * A null manager yields null without any reflection; any other failure is rethrown as
     * IllegalStateException.
     */
    public static File getMraidFile(final AdManager manager) {
        if (manager == null)
            return null;

        try {
            final Method getter = getGetMraidFileMethod();
            getter.setAccessible(true);
            return (File) getter.invoke(manager);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The class is resolved by name at run time, and INSTANCE must be a public enum constant
     * because getField only finds public fields; the value is read as a static field and cast to
     * IUserAgent.
     */
    public static IUserAgent getUserAgentInstance() {
        try {
            final Class<?> userAgentClass = Class.forName("fi.selbenix.common.UserAgent");

            final Field instanceField = userAgentClass.getField("INSTANCE");
            if (!instanceField.isEnumConstant())
                throw new IllegalStateException("INSTANCE is not enum constant");
            instanceField.setAccessible(true);

            return (IUserAgent) instanceField.get(userAgentClass);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void getUserToken(final AdManager manager, final IAnalyticsUserTokenDownloader.TokenListener listener) {
        try {
            final Method getter = getGetUserTokenMethod();
            getter.setAccessible(true);
            getter.invoke(manager, listener);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike the other wrappers, failures here are only logged, so invalidating never throws to
     * the caller.
     */
    public static void invalidate(final AdManager manager) {
        try {
            final Method invalidateMethod = getInvalidateMethod();
            invalidateMethod.setAccessible(true);
            invalidateMethod.invoke(manager);
        } catch (final Exception e) {
            Log.error(e);
        }
    }
}
