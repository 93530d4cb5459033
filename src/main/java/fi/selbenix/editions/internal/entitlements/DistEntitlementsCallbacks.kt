package fi.selbenix.editions.internal.entitlements

/** Gives the value of the legacy Authorization header, if any. */
typealias HttpAuthorizationProvider = () -> String?

/** Gives the maggio token sent in the X-MAGGIO-TOKEN header, if any. */
typealias MaggioTokenProvider = () -> String?

/** Called when the stored authorization is cleared on sign out. */
typealias OnClearAuthorization = () -> Unit

/** Called with the maggio bearer token of an accepted authorization response. */
typealias OnTokenAuthorizationReceived = (token: String) -> Unit
