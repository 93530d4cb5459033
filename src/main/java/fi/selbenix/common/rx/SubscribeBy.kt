/*
 * Kotlin helpers that subscribe with named callbacks. Because onError comes first, a trailing
 * lambda becomes onNext or onSuccess.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.exceptions.OnErrorNotImplementedException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

/**
 * Typed on Any, so the same stub serves as the default for any T, since a function of Any accepts
 * every T.
 */
private val onNextStub: (Any) -> Unit = {}
// Like a plain subscribe without an error consumer: an unhandled error goes to the global handler.
private val onErrorStub: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) }
private val onCompleteStub: () -> Unit = {}

/**
 * Subscribe with named callbacks; the ones left out do nothing, except errors (see onErrorStub).
 */
fun <T : Any> Observable<T>.subscribeBy(
  onError: (Throwable) -> Unit = onErrorStub,
  onComplete: () -> Unit = onCompleteStub,
  onNext: (T) -> Unit = onNextStub
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

/**
 * Subscribe with named callbacks; the ones left out do nothing, except errors (see onErrorStub).
 */
fun <T : Any> Single<T>.subscribeBy(
  onError: (Throwable) -> Unit = onErrorStub,
  onSuccess: (T) -> Unit = onNextStub
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })
