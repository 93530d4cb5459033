package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Often it is handy to keep references to objects to keep them alive in the
 * closures that are passed to Rx Observables. This class is not really
 * disposable (it says it's disposed for as long as it holds the instance),
 * but still keeps the instance you give it alive.
 *
 * So please only use this class if you know what you're doing.
 */
internal data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {
  override fun dispose() {
    // Releasing the reference is all disposal does here.
    keepAlive = null
  }

  override fun isDisposed(): Boolean = keepAlive != null

  internal data class WrappingObserver<T>(val wrapped: Observer<T>, val keepAlive: Any) : Observer<T> {
    override fun onNext(t: T) {
      wrapped.onNext(t)
    }

    override fun onError(e: Throwable) {
      wrapped.onError(e)
    }

    override fun onComplete() {
      wrapped.onComplete()
    }

    /**
     * Disposing the composite both cancels upstream and drops the held reference, so the object
     * lives exactly as long as the subscription.
     */
    override fun onSubscribe(d: Disposable) {
      wrapped.onSubscribe(CompositeDisposable().also {
        it.add(d)
        it.add(KeepAliveDisposable(keepAlive))
      })
    }
  }
}
