/*
 * Keeps one application Context for the process. init must run before getContext, which otherwise
 * throws IllegalStateException.
 */
package net.welvilin.vpn.ng.singleton

import android.content.Context

object SingletonApplicationContext {
    /**
     * Not guarded by a lock, and a later init call overwrites the stored value.
     */
    private lateinit var applicationContext: Context

    fun init(context: Context) {
        // Store the application context, not the caller's context
        applicationContext = context.applicationContext
    }

    fun getContext(): Context {
        if (!::applicationContext.isInitialized) {
            throw IllegalStateException("MUDEXP_00142: ApplicationContext not initialized. Call init(context) first.")
        }
        return applicationContext
    }
}
