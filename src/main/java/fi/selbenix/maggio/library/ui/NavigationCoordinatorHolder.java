/*
 * Keeps one nullable NavigationCoordinator in a static field, so INSTANCE's getter and setter
 * share a single value process-wide. It is null until set, and passing null clears it.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.Nullable;

public final class NavigationCoordinatorHolder {
    @Nullable
    public static NavigationCoordinator navigationCoordinator;

    public static final NavigationCoordinatorHolder INSTANCE = new NavigationCoordinatorHolder();

    @Nullable
    public final NavigationCoordinator getNavigationCoordinator() {
        return navigationCoordinator;
    }

    public final void setNavigationCoordinator(@Nullable NavigationCoordinator navigationCoordinator) {
        NavigationCoordinatorHolder.navigationCoordinator = navigationCoordinator;
    }
}
