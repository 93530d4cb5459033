package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * Create utilities for [Single].
 */
object Singles {
  /**
   * Subscribe to the provided list of [SingleSource] and pass their values
   * to [block] when they have all succeeded.
   */
  fun all(singles: List<SingleSource<out Any?>>, block: (Array<Any?>) -> Unit) {
    // The array holds results in the same order as the list; block runs only if every source
    // succeeds.
    Single.zip(singles) { block(it) }.subscribe()
  }

  /**
   * Create a Single from closure syntax
   */
  fun <T> fromClosure(closure: (((T) -> Unit), ((Throwable) -> Unit)) -> Unit): Single<T> {
    val subject = SingleSubject.create<T>()
    // The closure runs once, right away, not per subscriber; the subject caches its result for
    // later subscribers.
    closure.invoke(subject::onSuccess, subject::onError)
    return subject
  }
}
