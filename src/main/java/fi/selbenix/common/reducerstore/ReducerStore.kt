/*
 * Holds a value changed only through send, which reduces it with an action, publishes old and new
 * values, then runs the returned effects.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class ReducerStore<Value, Action>(
  private val initialValue: Value,
  private val reducer: Reducer<Value, Action>,
  private val requiredLooper: Looper? = null,
  private var value: Value = initialValue,
  private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create(),
) {
  val currentValue: Value
    get() = value

  val valueObservable: Observable<StoreValueChange<Value>>
    get() = valuePublisher

  private fun updateValue(value: Value) {
    // Publishing before assignment means subscribers still read the old value from currentValue
    // during onNext.
    valuePublisher.onNext(StoreValueChange(old = this.value, new = value))
    this.value = value
  }

  fun send(action: Action) {
    requiredLooper?.also {
      if (it != Looper.myLooper()) {
        throw AssertionError("Wrong looper: Expected $it, got ${Looper.myLooper()}))")
      }
    }

    val (value, effects) = reducer.run(value, action)
    updateValue(value)
    // Effects get send itself, so actions they dispatch run synchronously, nested inside this
    // call.
    effects.forEach { effect ->
      effect.run(::send)
    }
  }
}
