/*
 * Wraps a SingleSubject that set completes, so callers can subscribe for the value or read it
 * without waiting.
 */
package fi.selbenix.common.promise

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.functions.Consumer
import fi.selbenix.rxjava.subjects.SingleSubject

public class ProviderSingleWrapper<T : Any> {
    private val singleSubject = SingleSubject.create<T>()
    private val single: Single<T> = singleSubject

    public fun get(block: (T) -> Unit) {
        singleSubject.subscribe(Consumer(block))
    }

    public fun getSingle(): Single<T> {
        return single
    }

    public val isSet: Boolean get() = singleSubject.hasValue()

    public fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    public fun get(): T? {
        // blockingGet is reached only after hasValue is true, so it returns at once instead of
        // blocking; before set this returns null.
        return if (singleSubject.hasValue()) singleSubject.blockingGet() else null
    }
}
