/*
 * Holds a raw Function1 and calls it from apply, which lets Kotlin lambdas be used where rxjava
 * operators take a Function.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.rxjava.annotations.NonNull;
import fi.selbenix.rxjava.functions.Function;

import kotlin.jvm.functions.Function1;

/**
 * Wraps a Kotlin Function1 so it can be passed where an rxjava Function is expected.
 */
public final class RxFunctionAdapter<T, R> implements Function<T, R> {
    /**
     * Public and final, so callers can read the wrapped function but can't swap it.
     */
    public final Function1 function;

    public RxFunctionAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final R apply(@NonNull T t) {
        // Unchecked cast; a wrong result type only fails later, where the value is used.
        return (R) this.function.invoke(t);
    }
}
