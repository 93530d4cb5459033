/*
 * Both extensions share makeTranslate, which captures one coordinate of the point and returns a
 * function that subtracts it. For example, with x at 20, an argument of 150 gives 130.
 */
package fi.selbenix.maggio.library.n3k

/**
 * The "translateX" of a node's self namespace: a function of one number that turns an x in the
 * article's coordinates (e.g. another item's articleFrame.maxX) into the node's own coordinates,
 * whose origin lies at this point of the article.
 */
fun LayoutPoint.makeTranslateX(): AnyFunc = makeTranslate(x)

/**
 * The y counterpart of makeTranslateX.
 */
fun LayoutPoint.makeTranslateY(): AnyFunc = makeTranslate(y)

private fun makeTranslate(origin: Double): AnyFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    // A missing value stays missing, as with the other numeric functions.
    val value = args[0] ?: return@AnyFunc null
    // asDouble decides which argument types count as numbers; any other value throws instead of
    // giving null.
    val double = asDouble(value) ?: throw RunError.ParameterConversionFailure(0, value, Double::class.toString())
    double - origin
}
