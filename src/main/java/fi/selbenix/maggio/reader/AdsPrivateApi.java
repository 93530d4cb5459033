/*
 * Reaches two non-public accessors of AdManager by reflection: each is looked up by name with
 * getDeclaredMethod, made accessible and invoked on the given instance. Any failure during lookup,
 * access, invocation or the cast is rethrown as an IllegalStateException that wraps the cause.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.lang.reflect.Method;

public class AdsPrivateApi {
    public static IAppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            Method method = getGetAppdataNetworkingMethod();
            method.setAccessible(true);
            return (IAppdataNetworking) method.invoke(adManager);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Finds only a parameterless method declared on AdManager itself; inherited methods are not
     * found.
     */
    public static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }

    public static IUrlDownloadQueue getNativeRequestQueue(AdManager adManager) {
        try {
            Method method = getGetNativeRequestQueueMethod();
            method.setAccessible(true);
            return (IAppdataNetworking) method.invoke(adManager);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static Method getGetNativeRequestQueueMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getNativeRequestQueue");
    }
}
