/*
 * Creates one RemoteDataUpdateCoordinator when the class initializes; INSTANCE's getter returns
 * that same final object to every caller.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;

public final class RemoteDataUpdateCoordinatorHolder {
    @NonNull
    public static final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator = new RemoteDataUpdateCoordinator();

    public static final RemoteDataUpdateCoordinatorHolder INSTANCE = new RemoteDataUpdateCoordinatorHolder();

    public final RemoteDataUpdateCoordinator getRemoteDataUpdateCoordinator() {
        return remoteDataUpdateCoordinator;
    }

}
