/*
 * Builds the map of standard names for layout evaluation: functions, screen-layouter bindings,
 * template macros, colors, text styles, date formats and the text-size multiplier. Entries are
 * added with putAll, so later keys overwrite earlier ones. Text styles are built with a context
 * whose namespace uses result as constants and the colors as local values.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal fun makeStandardNames(
    assetAccess: AssetAccess,
    fonts: Fonts,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    result.putAll(makeStandardFunctionsMap())
    result.putAll(screenLayouter.bindings.values)
    result.putAll(Templates(layoutSpec).macros)

    // Color names are string lists here, and makeNamespaceMapWithStringListToAny gives the
    // String-keyed map used both as context locals and later as entries of result.
    val colorsMap: Map<List<String>, Any> = layoutSpec.colors.associate { it.name to DisplayColorVariants.specColors(it.variants) }
    val colorsMapNamespace = makeNamespaceMapWithStringListToAny(source = colorsMap)

    val context = DefaultContext(assetAccess = assetAccess,
        fonts = fonts,
        scaler = scaler,
        namespace = SplitNamespace(
            constants = MapNamespace(values = result),
            localValues = colorsMapNamespace),
        typefaceMetrics = typefaceMetrics)

    // Styles for which DisplayTextStyle.make returns null are dropped, so their names are absent
    // from the result.
    val textStyles: Map<String, EvaluationNamespaceTextStyleWrapper> = layoutSpec.textStyles.entries.mapNotNull { entry ->
        val out = DisplayTextStyle.make(
            specTextStyle = entry.value,
            log = log,
            typefaceMetrics = typefaceMetrics,
            context = context,
        )

        if (out != null) {
            Pair(entry.key, EvaluationNamespaceTextStyleWrapper(out))
        } else {
            null
        }
    }.toMap()

    result.putAll(colorsMapNamespace)
    result.putAll(textStyles)
    result.putAll(layoutSpec.dateFormats)
    // Set last, so it overrides any earlier entry with this key.
    result["textSizeMultiplier"] = scaler.screenScale

    return result
}
