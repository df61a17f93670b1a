package com.brabevel.core.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** One background thread for a component's work, and a way back to the UI thread. */
class PointrExecutor(name: String) {
    val executorService: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }
    private val handler = Handler(Looper.getMainLooper())
    private val jobs = java.util.concurrent.ConcurrentLinkedQueue<Future<*>>()

    /** Runs the task now when on the UI thread, else posts it there. */
    fun runOnUiThread(task: Runnable) {
        if (isUiThread()) task.run() else handler.post(task)
    }

    fun runOnBackground(task: () -> Unit): Future<*> = executorService.submit(task).also {
        jobs.removeIf { job -> job.isDone }
        jobs.add(it)
    }

    fun submit(task: () -> Unit): Future<*> = runOnBackground(task)

    fun cancelJobs() {
        jobs.forEach { it.cancel(true) }
        jobs.clear()
    }

    companion object {
        @JvmStatic
        fun isUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
    }
}
