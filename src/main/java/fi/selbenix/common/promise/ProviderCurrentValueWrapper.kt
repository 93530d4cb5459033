/*
 * Keeps the latest value passed to update in a BehaviorSubject; value reads it directly and stays
 * null until the first update, matching isSet.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

public class ProviderCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()

    public val observable: CurrentValueObservable<T> = CurrentValueObservable(subject)
    public val value: T? get() = subject.value
    public val isSet: Boolean get() = subject.hasValue()

    public fun update(value: T) {
        subject.onNext(value)
    }
}
