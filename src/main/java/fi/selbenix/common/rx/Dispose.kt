package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Add this to any type that implements Disposable to dispose in given Composite Disposable.
 */
fun Disposable.disposeIn(cd: CompositeDisposable) {
  // Disposing the composite disposes this too; adding to an already disposed composite disposes
  // this at once.
  cd.add(this)
}
