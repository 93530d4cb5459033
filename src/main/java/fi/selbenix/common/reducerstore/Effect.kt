/*
 * Represents work that reports actions to a callback passed to run. Combinators return new effects
 * wrapping this one's run, so nothing executes until the outer run is called.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

public class Effect<A>(
    public val run: ((A) -> Unit) -> Unit
) {

    public companion object {
        public fun <A> action(action: A): Effect<A> {
            return Effect<A> { onNextAction ->
                onNextAction.invoke(action)
            }
        }
    }

    /**
     * Only delivery moves: this effect's run still executes on the caller's thread, and each
     * action is handed to the scheduler separately.
     */
    public fun receiveOn(scheduler: Scheduler): Effect<A> {
        return Effect<A> { callback ->
            this.run { action ->
                scheduler.scheduleDirect(
                    object : Runnable {
                        override fun run() {
                            callback(action)
                        }
                    }
                )
            }
        }
    }

    public fun <B> map(f: (A) -> B): Effect<B> {
        return Effect<B> { callback ->
            this.run {
                callback(f(it))
            }
        }
    }

    // Values mapped to null are dropped.
    public fun <B> compactMap(f: (A) -> B?): Effect<B> {
        return Effect<B> { callback ->
            this.run {
                f(it)?.also(callback)
            }
        }
    }

    /**
     * Each action from this effect starts the effect f builds for it, and that inner effect's
     * actions go to the outer callback.
     */
    public fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> {
        return Effect<B> { callback ->
            this.run {
                f(it).run { action -> callback(action) }
            }
        }
    }
}
