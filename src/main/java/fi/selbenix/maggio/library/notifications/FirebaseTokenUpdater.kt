/*
 * Asks Firebase for the current instance ID result. It passes the token to completion, or reports
 * the exception through Librarian and then passes it to error. Both listeners are dispatched on
 * the main thread via TaskExecutors.MAIN_THREAD. The pending task is kept in instanceIdTask until
 * either callback clears it.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import fi.selbenix.maggio.library.Librarian

class FirebaseTokenUpdater {

    /**
     * Non-null only while a request is in flight, cleared by whichever callback runs.
     */
    private var instanceIdTask: Task<InstanceIdResult>? = null

    fun updateToken(completion: (token: String?) -> Unit, error: (exception: Exception) -> Unit) {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        val task = firebaseInstanceId.instanceId.addOnSuccessListener(TaskExecutors.MAIN_THREAD, object: OnSuccessListener<InstanceIdResult> {

            override fun onSuccess(result: InstanceIdResult) {

                completion(result.token)
                instanceIdTask = null
            }

        })
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, object: OnFailureListener {
            override fun onFailure(exception: Exception) {
                Librarian.reportException("Error getting Firebase ID", exception)
                error(exception)
                instanceIdTask = null
            }

        })

        instanceIdTask = task
    }

}
