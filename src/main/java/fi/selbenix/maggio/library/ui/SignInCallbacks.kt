/*
 * The catalog entry passed to onSignIn identifies the issue the sign-in was started for; showLogin
 * carries none.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Implemented by the host activity: starts sign-in, either plainly or for an issue the user tried
 * to open.
 */
interface SignInCallbacks {
    fun showLogin()

    fun onSignIn(catalogEntry: CatalogEntry)
}
