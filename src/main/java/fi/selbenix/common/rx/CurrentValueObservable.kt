package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Wrapper for BehaviorSubject that allows getting the current value synchronously
 */
class CurrentValueObservable<T> internal constructor(
  private val behaviorSubject: BehaviorSubject<T>
) : Observable<T>() {
  /**
   * Reads the subject's latest item synchronously; subscribers also get that item replayed first.
   */
  val value: T
    get() = behaviorSubject.value

  override fun subscribeActual(observer: Observer<in T>) {
    behaviorSubject.subscribe(observer)
  }
}
