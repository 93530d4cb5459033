package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Provides global access to [ConfigSelector].
 *
 * The method [inject] must be called in order to specify [ConfigSelector] that specs are observed
 * from.
 */
object ConfigSelectorHolder {
    /**
     * Holds the latest injected selector; a later inject replaces it.
     */
    private val behaviorSubject = BehaviorSubject.create<ConfigSelector>()

    val currentValueObservable = CurrentValueObservable(
        behaviorSubject = behaviorSubject
    )

    /**
     * Use this to observe the current layout spec selection. Nothing is published until a
     * ConfigSelector has been injected using [inject].
     *
     * The result may change at any time.
     */
    val specObservable: Observable<ConfigSelector.Selection> =
        currentValueObservable.switchMap { it }

    /**
     * Injects [ConfigSelector] to the holder. This way the holder can return the latest observed
     * layout spec.
     */
    fun inject(configSelector: ConfigSelector) {
        behaviorSubject.onNext(configSelector)
    }
}
