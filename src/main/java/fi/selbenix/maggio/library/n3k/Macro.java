/*
 * Contract for a macro: run takes argument expression nodes and the evaluation context, returns a
 * result, and may raise the listed evaluation and run errors.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode;

import java.util.List;

public interface Macro {
    Object run(List<? extends ExpressionTreeNode> list, EvaluationContext evaluationContext) throws EvaluationError.EmptyName, EvaluationError.FontNotFound, EvaluationError.MissingValue, RunError.BadNumberOfArguments, RunError.MissingRequiredValue, RunError.ParameterConversionFailure, RunError.ReturnValueConversionFailure;
}
