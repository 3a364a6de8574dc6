/*
 * A lazily created single instance that marks a pending "backup" through ConfigurationSync, using
 * the stored application context.
 */
package net.welvilin.vpn.ng.singleton

import net.welvilin.vpn.ng.network.ConfigurationSync

class SingletonBackupConfig private constructor() {

    companion object {
        private val singleton: SingletonBackupConfig by lazy {
            SingletonBackupConfig()
        }

        fun getInstance(): SingletonBackupConfig {
            return singleton
        }
    }

    /**
     * Throws IllegalStateException if SingletonApplicationContext.init has not run.
     */
    fun backupConfigSendSignal() {
        // Mark a backup as pending
        ConfigurationSync.markPending(SingletonApplicationContext.getContext(), "backup")
    }
}
