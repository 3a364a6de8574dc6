/*
 * Holds the process-wide Context; getContext throws IllegalStateException until init runs.
 */
package net.welvilin.vpn.ng.singleton

import android.content.Context

object WelvilinSingletonApplicationContext {

    private var applicationContext: Context? = null

    /**
     * 애플리케이션의 컨텍스트를 초기화합니다.
     * @param context 애플리케이션 컨텍스트
     */
    fun init(context: Context) {
        // Keeps the application context, not the given component, so no Activity is retained.
        applicationContext = context.applicationContext
    }

    fun getContext(): Context {
        return applicationContext ?: throw IllegalStateException("MUDEXP_00142: ApplicationContext not initialized. Call init(context) first.")
    }
}
