/*
 * Wraps a fixed NetworkStateProvider as a supplier that returns that same instance on every call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.networking.NetworkStateProvider

internal class NetworkStateProviderSupplier(
    private val networkStateProvider: NetworkStateProvider
) : () -> NetworkStateProvider by {networkStateProvider}
