/*
 * Enum singleton holding one networking object per process; configure it with a non-null value
 * before calling getAppdataNetworking, or either method throws IllegalStateException.
 */
package fi.selbenix.editions.internal.io;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

public enum AppdataNetworkingHolder {
    INSTANCE;

    public IAppdataNetworking mAppdataNetworking;

    public void configure(IAppdataNetworking appdataNetworking) {
        // A repeat configure throws even when given the same object, while configure(null) leaves
        // the holder unconfigured.
        if (mAppdataNetworking != null) {
            throw new IllegalStateException("Instance has been configured");
        }

        mAppdataNetworking = appdataNetworking;
    }

    public IAppdataNetworking getAppdataNetworking() {
        if (mAppdataNetworking == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        return mAppdataNetworking;
    }

}
