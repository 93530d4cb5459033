/*
 * Wrap a reducer so it returns the same next value and effects, plus a first effect that passes
 * the action and resulting value to the log or to a given function.
 */
@file:JvmName("ReducerKt")

package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

public fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> {
    return Reducer<Value, Action> { value: Value, action: Action ->
        val (nextValue, effects) = this.run(value, action)
        // Copied into a new mutable list so inserting the extra effect leaves the wrapped
        // reducer's returned list untouched.
        val newEffects = effects.toMutableList()

        // The logging effect runs before the reducer's own effects.
        newEffects.add(
            0,
            Effect<Action> {
                Log.debug(
                    """Reducer run:
                    |Action: $action
                    |Value: $nextValue
                    |------------------------------------------
                """.trimMargin()
                )
            }
        )

        Pair(nextValue, newEffects)
    }
}

public fun <Value, Action> Reducer<Value, Action>.debug(f: (Action, Value) -> Unit): Reducer<Value, Action> {
    return Reducer<Value, Action> { value: Value, action: Action ->
        val (nextValue, effects) = this.run(value, action)
        val newEffects = effects.toMutableList()

        newEffects.add(
            0,
            Effect<Action> {
                // Called only when this effect is run, with the value the reducer produced.
                f(action, nextValue)
            }
        )

        Pair(nextValue, newEffects)
    }
}
