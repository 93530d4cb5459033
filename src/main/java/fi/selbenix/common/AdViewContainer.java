/*
 * The host calls load or preload and waits for the callback before reading getView. It reports
 * visibility with didAppear and didDisappear and finally calls dispose. The callbacks are Kotlin
 * Function0<Unit>, so a Java lambda passed here has to return Unit.INSTANCE.
 */
package fi.selbenix.common;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * One banner ad made by an AdViewProvider. The view is loaded on demand; the host adds getView()
 * to its layout once a load or preload calls back, and reports when it scrolls in and out of
 * sight.
 */
public interface AdViewContainer {
    /**
     * Null until the ad has loaded.
     */
    View getView();

    /**
     * Loads the ad for display; the callback runs once the view is ready.
     */
    void load(Function0<Unit> callback);

    /**
     * Loads the ad ahead of display; the callback runs once the view is ready.
     */
    void preload(Function0<Unit> callback);

    void didAppear();

    void didDisappear();

    /**
     * Releases the view; a later load builds it again.
     */
    void dispose();
}
