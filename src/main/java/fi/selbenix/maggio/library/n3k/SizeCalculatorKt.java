/*
 * Decides whether an includeIf condition admits an item.
 */
package fi.selbenix.maggio.library.n3k;


import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class SizeCalculatorKt {
    public static final boolean evaluateIncludeIf(ExpressionTreeNode expressionTreeNode, StylingLog stylingLog, EvaluationContext evaluationContext) {
        // No condition means the item is always included.
        if (expressionTreeNode == null) {
            return true;
        }
        boolean booleanValue;
        try {
            booleanValue = ExpressionEvaluatorKt.evaluateConditional(expressionTreeNode, evaluationContext);
        } catch (Exception e) {
            stylingLog.warn("Error evaluating includeIf", e, MapsKt.mapOf(new Pair<>("conditional", expressionTreeNode)));
            booleanValue = false;
        }
        return booleanValue;
    }
}
