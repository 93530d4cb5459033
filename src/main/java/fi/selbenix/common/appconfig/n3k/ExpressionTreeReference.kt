package fi.selbenix.common.appconfig.n3k

/**
 * Expression reference contains a name of a variable and a potential specifier representing its attributes.
 */
data class ExpressionTreeReference(val name: String,
                                   val specifier: ExpressionTreeReferenceSpecifier?)
