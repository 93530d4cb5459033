/*
 * Tracks whether the app is in the foreground by registering itself for activity lifecycle and
 * component callbacks on the application at construction. A single flag flips to foreground when
 * any activity resumes and to background when a memory trim reports the UI hidden, and each flip
 * calls the matching Callbacks method once. The instance stays registered until
 * stopListeningForApplicationLifecycleCallbacks is called.
 */
package fi.selbenix.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class ApplicationLifecycle
        implements ComponentCallbacks2,
        Application.ActivityLifecycleCallbacks {

    public interface Callbacks {
        void onAppToForeground();
        void onAppToBackground();
    }

    public final Callbacks mCallbacks;

    public final Application mApplication;

    /**
     * Starts true so the first activity resume reports a move to the foreground.
     */
    public boolean mAppInBackground = true;

    public ApplicationLifecycle(Application application, Callbacks callbacks) {
        mApplication = application;
        mCallbacks = callbacks;
        application.registerComponentCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean appIsInBackground() {
        return mAppInBackground;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and the higher background trim levels count as leaving the
        // foreground; the lower running-level trims do not.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (!mAppInBackground) {
                mAppInBackground = true;
                mCallbacks.onAppToBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The flag makes repeated resumes, such as switching between activities, report only one
        // transition.
        if (mAppInBackground) {
            mAppInBackground = false;
            mCallbacks.onAppToForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void stopListeningForApplicationLifecycleCallbacks() {
        mApplication.unregisterComponentCallbacks(this);
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }
}
