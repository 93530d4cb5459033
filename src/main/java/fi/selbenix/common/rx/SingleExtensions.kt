package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * Forward `success` events to the provided body.
 */
fun <T> Single<T>.success(body: (T) -> Unit): Single<T> =
  this.apply { subscribe { t, _ -> t?.also(body) } }

/**
 * Forward `error` events to the provided body
 */
fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> =
  this.apply { subscribe { _, t -> t?.also(body) } }

/**
 * Forward both `success` and `error` events to the provided body
 */
fun <T> Single<T>.always(body: (T?, Throwable?) -> Unit): Single<T> =
  this.apply { this.subscribe(body) }

/**
 * Check whether a [SingleSubject] has emitted a value or an error
 */
val <T> SingleSubject<T>.isCompleted: Boolean
  get() = hasValue() || hasThrowable()
