package fi.selbenix.maggio.library.n3k

/**
 * The result of an asset load request.
 */
internal data class AssetLoadResult(val config: ConfigSelector.N3KConfig, val asset: ByteArray?)
