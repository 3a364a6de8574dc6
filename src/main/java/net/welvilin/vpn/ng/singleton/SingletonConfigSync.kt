/*
 * Same lazy single-instance shape as SingletonBackupConfig, but it marks a pending "config" sync
 * through ConfigurationSync.
 */
package net.welvilin.vpn.ng.singleton

import net.welvilin.vpn.ng.network.ConfigurationSync

class SingletonConfigSync private constructor() {

    companion object {
        private val singleton: SingletonConfigSync by lazy {
            SingletonConfigSync()
        }

        fun getInstance(): SingletonConfigSync {
            return singleton
        }
    }

    /**
     * Needs SingletonApplicationContext.init first, otherwise getContext throws
     * IllegalStateException.
     */
    fun confSyncSendSignal() {
        // Mark a config sync as pending
        ConfigurationSync.markPending(SingletonApplicationContext.getContext(), "config")
    }
}
