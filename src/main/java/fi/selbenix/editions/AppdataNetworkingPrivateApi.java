/*
 * Builds an IAppdataNetworking by loading a class by name through reflection and invoking its
 * declared constructor that takes a single Context, even when that constructor is not public.
 */
package fi.selbenix.editions;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

import java.lang.reflect.Constructor;

public class AppdataNetworkingPrivateApi {
    @SuppressWarnings({"JavaReflectionMemberAccess"})
    public static IAppdataNetworking createAppdataNetworking(Context context) {
        try {
            Constructor<?> constructor = getAppdataNetworkingConstructor();
            // Needed so a non-public constructor can be invoked; otherwise newInstance would throw
            // IllegalAccessException.
            constructor.setAccessible(true);
            return (IAppdataNetworking) constructor.newInstance(context);
        }
        catch (Exception exception) {
            // Any failure is rethrown unchecked with the original as cause: a missing class or
            // constructor, an exception from the constructor, or a failed cast.
            throw new IllegalStateException(exception);
        }
    }

    public static Class<?> getAppdataNetworkingClass() throws Exception {
        return Class.forName("fi.selbenix.ads.AppdataNetworking");
    }

    public static Constructor<?> getAppdataNetworkingConstructor() throws Exception {
        return getAppdataNetworkingClass().getDeclaredConstructor(new Class[] { Context.class });
    }
}
