/*
 * Forwards each log message with its tag and a fixed level number to JniWrapper.logAppend, through
 * one shared instance.
 */
package net.welvilin.vpn.ng.singleton

import android.util.Log

import net.welvilin.vpn.ng.JniWrapper

class WelvilinSingletonLogger private constructor() {
    var jni: JniWrapper = JniWrapper.getInstance()

    /**
     * e uses level 0, w uses 1, i uses 2 and d uses 3. When a throwable is given, its stack trace
     * is appended as a second entry with the same tag and level.
     */
    fun e(id: String, msg: String?, tr: Throwable?) {
        jni.logAppend(id, 0, msg)
        tr?.let { jni.logAppend(id, 0, Log.getStackTraceString(it)) }
    }

    fun w(id: String, msg: String?) {
        jni.logAppend(id, 1, msg)
    }

    fun i(id: String, msg: String?) {
        jni.logAppend(id, 2, msg)
    }

    fun d(id: String, msg: String?) {
        jni.logAppend(id, 3, msg)
    }

    companion object {
        @Volatile
        private var instance: WelvilinSingletonLogger? = null

        /**
         * Uses double-checked locking: the volatile field makes the new instance visible to other
         * threads, and the second check inside the lock stops two threads from both creating one.
         */
        fun getInstance(): WelvilinSingletonLogger {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = WelvilinSingletonLogger()
                    }
                }
            }
            return instance!!
        }
    }
}
