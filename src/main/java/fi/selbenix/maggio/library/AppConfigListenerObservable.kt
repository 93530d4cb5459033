/*
 * Turns a UserProfile's app config into an Observable that replays the latest config to each new
 * subscriber. Subscribers are attached to an inner BehaviorSubject, wrapped in
 * KeepAliveDisposable.WrappingObserver.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

class AppConfigListenerObservable(private val userProfile: UserProfile) : Observable<AppConfig?>(), UserProfile.AppConfigListener {
    private val subject = BehaviorSubject.create<AppConfig>()

    init {
        userProfile.addAppConfigListener(this)
        // Seeds the subject so subscribers get the current config at once. Here and in
        // onAppConfigUpdated a null config is skipped, which leaves the last value in place.
        userProfile.appConfig?.let(subject::onNext)
    }

    val appConfig: AppConfig?
        get() = subject.value

    override fun onAppConfigUpdated() {
        userProfile.appConfig?.let(subject::onNext)
    }

    override fun subscribeActual(observer: Observer<in AppConfig?>?) {
        observer?.let {
            val keepAliveObserver = KeepAliveDisposable.WrappingObserver(observer, this)
            subject.subscribe(keepAliveObserver)
        }
    }
}
