/*
 * A raw-typed counterpart of the library package's RxFunctionAdapter: apply hands the object to
 * invoke and returns the result without any cast.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.rxjava.annotations.NonNull;
import fi.selbenix.rxjava.functions.Function;

import kotlin.jvm.functions.Function1;

/**
 * Adapts a Kotlin Function1 to the rxjava Function interface by delegating apply to invoke.
 */
public final class RxFunctionAdapter implements Function {
    public final Function1 function;

    public RxFunctionAdapter(Function1 function1) {
        this.function = function1;
    }

    @Override
    public final Object apply(@NonNull Object obj) {
        return this.function.invoke(obj);
    }
}
