package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ThreadUtils {
    /** Tasks waiting for the worker, by id. */
    private val queuedTasks = HashMap<String, ReplaceThreadRunnable>()
    /**
     * One daemon thread: tasks run one at a time in order and never keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "ThreadUtils").apply { isDaemon = true } }

    /** Posts [runnable] to the main thread's queue. */
    @JvmStatic
    fun postToMainThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    /** Runs [block] now if this is the main thread, else posts it to the main thread. */
    @JvmStatic
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else postToMainThread(Runnable(block))
    }

    /**
     * A task for the main thread that is queued at most once at a time.
     */
    abstract class MainThreadRunnable : Runnable {
        private val isQueued = AtomicBoolean(false)
        private val queuedRun = Runnable {
            // Cleared before running, so an invoke during run queues one more pass.
            isQueued.set(false)
            run()
        }

        /** Posts this task to the main thread, unless it is queued already. */
        fun invoke() {
            if (isQueued.compareAndSet(false, true)) postToMainThread(queuedRun)
        }
    }

    /**
     * A task for the background worker: a task with the same [id] that still waits is replaced
     * by the newer one.
     */
    abstract class ReplaceThreadRunnable(private val id: String) : Runnable {
        /** Runs this task on the background worker, in place of a waiting one with the same id. */
        fun invoke() {
            synchronized(queuedTasks) {
                // Only the first put for an id schedules a run. Later puts replace the waiting
                // task, because the run reads the map when it starts.
                if (queuedTasks.put(id, this) == null) {
                    // Removed under the lock before running, so an invoke during the run schedules
                    // a new one.
                    worker.execute { synchronized(queuedTasks) { queuedTasks.remove(id) }?.run() }
                }
            }
        }
    }
}
