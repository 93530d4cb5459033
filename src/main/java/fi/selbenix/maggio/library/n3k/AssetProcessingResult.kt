package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * The result of processing.
 */
internal data class AssetProcessingResult(
    val config: ConfigSelector.N3KConfig,
    val spec: LayoutSpecification?,
)
