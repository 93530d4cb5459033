/*
 * Persists one puzzle's fill state as a serialized map in the single file at path. All disk work
 * runs on the file-system executor. loadState hands its result back on the main-thread executor,
 * but exists calls its completion directly on the file-system thread.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(
    private val path: String,
    private val fileSystemExecutor: Executor,
    private val mainThreadExecutor: Executor
) {

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> Any.cast(): T {
        return this as T
    }

    fun exists(completion: (Boolean) -> Unit) {
        fileSystemExecutor.execute {
            val file = File(path)
            completion(file.exists())
        }
    }

    fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
        fileSystemExecutor.execute {
            if (File(path).exists()) {
                val data = Helpers.loadBytesFromDisk(File(path))
                data?.let {
                    val map = Helpers.deserialize(data)
                    // If the bytes are missing or do not deserialize to a map, the method returns
                    // silently and completion is not called.
                    if (map is Map<*,*>) {
                        mainThreadExecutor.execute {
                            viewModel.setFillState(map.cast())
                            completion(viewModel)
                        }
                    }
                }
            } else {
                mainThreadExecutor.execute {
                    // With no file, the unchanged view model is handed back, so callers always get
                    // a completion in this branch.
                    completion(viewModel)
                }
            }
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        // fillState is taken on the caller's thread; only serialization and the write are queued.
        val fillState = viewModel.fillState()
        fileSystemExecutor.execute {
            val file = File(path)
            val data = Helpers.serialize(fillState)
            data?.let {
                Helpers.saveBytesToDisk(file, it)
            }
        }
    }

}
