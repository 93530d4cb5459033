/*
 * Runs each command at once if the app state is OK, and otherwise defers it through a one-shot
 * state listener that re-checks the state when notified.
 */
package fi.selbenix.maggio.library

import java.util.concurrent.Executor

internal class AppStateExecutor : Executor {
    override fun execute(command: Runnable?) {
        if (MaggioStandalone.state == AppState.OK) {
            command?.run()
            return
        }
        val listener = object : MaggioStandalone.AppStateListener {
            override fun onAppStateChanged(appState: AppState, errorCode: String?) {
                // Removing itself before re-executing means a state that is still not OK registers
                // one fresh listener instead of stacking duplicates.
                MaggioStandalone.removeAppStateListener(this)
                execute(command)
            }
        }
        MaggioStandalone.addAppStateListener(listener)
    }
}
