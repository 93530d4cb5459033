/*
 * Enumerates binary expression operators: arithmetic, comparison, logical and nil-coalescing.
 */
package fi.selbenix.common.appconfig.n3k;

public enum ExpressionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    EQUALS,
    NOT_EQUALS,
    LT,
    GT,
    LTE,
    GTE,
    AND,
    OR,
    NIL_COALESCE
}
