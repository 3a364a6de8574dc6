package net.welvilin.vpn.ng.singleton

import android.util.Log
import net.welvilin.vpn.ng.JniWrapper

/**
 * Singleton object for logging operations
 * Provides different log levels: Error, Warning, Info, and Debug
 * Each method has an 'id' parameter for log categorization
 */
class SingletonLogger private constructor() {
    // Native bridge that receives the log lines
    var jni: JniWrapper = JniWrapper.getInstance()

    /**
     * Logs an error message and optionally a stack trace
     * @param id Identifier for the log message
     * @param msg The error message to log
     * @param tr Optional throwable to log as a stack trace
     */
    fun e(id: String, msg: String?, tr: Throwable?) {
        // Levels sent to the native side are 0 error, 1 warning, 2 info and 3 debug.
        jni.logAppend(id, 0, msg)
        tr?.let {
            val s = Log.getStackTraceString(tr)
            // The stack trace is sent as a second error-level line under the same id, after the
            // message.
            jni.logAppend(id, 0, s.let { "MUDEXP_00331: $s" })
        }
    }

    /**
     * Logs a warning message
     * @param id Identifier for the log message
     * @param msg The warning message to log
     */
    fun w(id: String, msg: String?) {
        jni.logAppend(id, 1, msg)
    }

    /**
     * Logs an info message
     * @param id Identifier for the log message
     * @param msg The info message to log
     */
    fun i(id: String, msg: String?) {
        jni.logAppend(id, 2, msg)
    }

    /**
     * Logs a debug message
     * @param id Identifier for the log message
     * @param msg The debug message to log
     */
    fun d(id: String, msg: String?) {
        jni.logAppend(id, 3, msg)
    }

    companion object {
        @Volatile
        private var instance: SingletonLogger? = null

        /**
         * Get singleton instance
         * @return SingletonLogger instance
         */
        fun getInstance(): SingletonLogger {
            // Once set, the volatile read skips the lock. The second check inside synchronized
            // stops two threads that both saw null from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: SingletonLogger().also { instance = it }
            }
        }
    }
}
