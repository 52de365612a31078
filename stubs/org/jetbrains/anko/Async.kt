/*
 * Stands in for the doAsync/uiThread part of Anko (org.jetbrains.anko), which no registry serves
 * any more. Only what this app calls: doAsync with its AnkoAsyncContext receiver and uiThread.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Receiver of a doAsync block. It holds the object doAsync was called on only weakly, so a
 * finished activity is not kept alive by a running task.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs f on the main thread with the object doAsync was called on, unless that object is gone.
 * Called on the main thread, f runs at once. Returns false when the object is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(ref)
    } else {
        AnkoMainHandler.handler.post { f(ref) }
    }
    return true
}

/**
 * Runs task on a background thread. An exception thrown by the task goes to exceptionHandler, or
 * is logged when there is none; it does not reach the caller.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return AnkoBackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            if (exceptionHandler != null) {
                exceptionHandler(thr)
            } else {
                Log.e("doAsync", "background task failed", thr)
            }
        }
    }
}

internal object AnkoBackgroundExecutor {
    val executor: ExecutorService =
        Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())
}

internal object AnkoMainHandler {
    val handler = Handler(Looper.getMainLooper())
}
