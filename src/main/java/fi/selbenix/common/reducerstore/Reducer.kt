/*
 * Computes the next value and the effects to run from a value and an action.
 */
package fi.selbenix.common.reducerstore

public class Reducer<Value, Action>(
    public val run: (Value, Action) -> Pair<Value, List<Effect<Action>>>
) {
}
