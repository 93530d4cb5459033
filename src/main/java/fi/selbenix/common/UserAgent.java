/*
 * The enum singleton builds the string on the first successful call and returns the cached copy
 * after that. The method is synchronized, so concurrent first calls build it only once.
 */
package fi.selbenix.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import fi.selbenix.common.interfaces.IUserAgent;

/**
 * The app's user agent, e.g. "Reader/3.2 (fi.example.reader; build 120; Android 11; Pixel 5)",
 * built once from the package information and the device.
 */
public enum UserAgent implements IUserAgent {
    INSTANCE;

    public String mUserAgent;

    @Override
    public synchronized String getUserAgent(Context context) {
        // Once the value is cached, the context argument is no longer used.
        if (mUserAgent != null) {
            return mUserAgent;
        }
        // Any failure, such as the NameNotFoundException of getPackageInfo, is logged and leaves
        // the cache null. Null is then returned, and the next call tries again.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            mUserAgent = label + "/" + packageInfo.versionName
                    + " (" + packageInfo.packageName + "; build " + packageInfo.versionCode
                    + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        } catch (Exception e) {
            Log.error(e);
        }
        return mUserAgent;
    }
}
