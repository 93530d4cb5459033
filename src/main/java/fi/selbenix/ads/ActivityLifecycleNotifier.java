/*
 * Lets a subclass react when one particular activity is destroyed. The constructor stores the
 * activity and registers the object with that activity's application. From then on the application
 * delivers the lifecycle callbacks of all its activities here. All but the destroy callback are
 * ignored, and the destroy callback is forwarded only for the stored activity. The registration
 * lasts until stopListeningForActivityLifecycleCallbacks unregisters it through the same
 * application.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Reports the destruction of one activity; registers itself with the activity's application on
 * construction.
 */
public abstract class ActivityLifecycleNotifier implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared by identity in onActivityDestroyed(Activity), and used again to reach the
     * application when unregistering.
     */
    public final Activity mActivity;

    public ActivityLifecycleNotifier(Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Called when the activity given to the constructor is destroyed.
     */
    public abstract void onActivityDestroyed();

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Other activities of the application are not reported.
        if (activity == mActivity) {
            onActivityDestroyed();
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

    /**
     * Must be called to stop callbacks, since the constructor registered this object with the
     * application.
     */
    public void stopListeningForActivityLifecycleCallbacks() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
}
