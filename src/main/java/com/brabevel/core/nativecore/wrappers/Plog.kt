/*
 * Writes SDK messages to Android's log under one tag. A message passes when its Log priority is at
 * least the level's priority, so with the default WARNING, v and i are dropped while w and e
 * print.
 */
package com.brabevel.core.nativecore.wrappers

import android.util.Log

/** The SDK's log: messages below the level set through PTRParams are dropped. */
object Plog {
    enum class LogLevel(val priority: Int) {
        VERBOSE(Log.VERBOSE),
        INFO(Log.INFO),
        WARNING(Log.WARN),
        ERROR(Log.ERROR)
    }

    private const val TAG = "Pointr"

    /**
     * Volatile, so a level set on one thread applies to logs written from all others.
     */
    @Volatile
    private var logLevel = LogLevel.WARNING

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    @JvmStatic
    fun v(message: String) = log(Log.VERBOSE, message)

    @JvmStatic
    fun i(message: String) = log(Log.INFO, message)

    @JvmStatic
    fun w(message: String) = log(Log.WARN, message)

    @JvmStatic
    fun e(message: String) = log(Log.ERROR, message)

    private fun log(priority: Int, message: String) {
        if (priority >= logLevel.priority) Log.println(priority, TAG, message)
    }
}
