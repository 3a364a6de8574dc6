/*
 * Holds the app's settings in one shared instance. loadConfig replaces the in-memory
 * SerializableAppConfig with the stored one, and the getters read it. Each setter changes one
 * field and then saves the whole object with a tag naming the change. A failed load falls back to
 * defaults and a failed save is only logged, so memory and storage can differ.
 */
package net.welvilin.vpn.ng.singleton

import net.welvilin.vpn.ng.serializable.SerializableAppConfig

class SingletonAppConfig private constructor() {
    /**
     * Starts as defaults, so the getters return default values until loadConfig succeeds.
     */
    private var appConfig: SerializableAppConfig = SerializableAppConfig()
    private var logger = SingletonLogger.getInstance()

    companion object { // with a double-checked locking pattern
        @Volatile
        private var instance: SingletonAppConfig? = null

        fun getInstance(): SingletonAppConfig {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance, and @Volatile makes the stored instance visible to
                // other threads.
                instance ?: SingletonAppConfig().also { instance = it }
            }
        }

        /**
         * Maps a fixed host and port through the JVM property welvilin.fixedAddresses, written as
         * "203.0.113.10:10009=127.0.0.1:10009,...". An address with no mapping comes back unchanged.
         */
        fun fixedAddress(host: String, port: Int): Pair<String, Int> {
            // An unset property becomes an empty string, which matches no entry, and entries
            // without exactly one '=' are skipped.
            val target = System.getProperty("welvilin.fixedAddresses").orEmpty().split(',')
                .map { it.trim().split('=') }
                .firstOrNull { it.size == 2 && it[0] == "$host:$port" }
                ?.get(1) ?: return host to port
            // Splitting at the last colon keeps the host whole; a non-numeric port makes toInt
            // throw NumberFormatException.
            return target.substringBeforeLast(':') to target.substringAfterLast(':').toInt()
        }
    }

    val filesDir: String?
        get() = try {
            // Throws IllegalStateException if SingletonApplicationContext.init has not run, which
            // the catch below turns into null.
            val files = SingletonApplicationContext.getContext()
            files.filesDir.toString()
        } catch (e: Exception) {
            logger.e("app_config", "MUDEXP_00183: Failed to get files dir: ${e.message}", e)
            null
        }

    fun loadConfig() {
        try {
            appConfig = SerializableAppConfig.loadFromFile()
        } catch (e: Exception) {
            // Config load failed, continue with default config
            logger.e("app_config", "MUDEXP_00184: Failed to load configuration: ${e.message}", e)
            // Replaces whatever was loaded before, so no earlier state survives a failed load.
            appConfig = SerializableAppConfig()
        }
    }

    fun isAutoLoginEnabled(): Boolean {
        return appConfig.loginRememberMe
    }

    fun setLoginData(rememberMe: Boolean) {
        // The field changes before the save, so a failed save leaves it set for this run only.
        appConfig.loginRememberMe = rememberMe
        // save the data
        try {
            SerializableAppConfig.saveToFile(appConfig, "loginData")
        } catch (e: Exception) {
            // Failed to save, continue without saving
            logger.e("app_config", "MUDEXP_00185: Failed to get context for saving config: ${e.message}", e)
        }
    }

    fun isFirewallBypassModeEnabled(): Boolean {
        return appConfig.firewallBypassModeEnabled
    }

    fun setFirewallBypassModeEnabled(enable: Boolean) {
        if (enable) {
            logger.i("app_config", "Setting firewall bypass mode enabled")
        } else {
            logger.i("app_config", "Setting firewall bypass mode disabled")
        }
        appConfig.firewallBypassModeEnabled = enable
        try {
            SerializableAppConfig.saveToFile(appConfig, "firewallBypassModeEnabled")
        } catch (e: Exception) {
            // Config save failed, continue
            logger.e("app_config", "MUDEXP_00186: Failed to get context for saving config: ${e.message}", e)
        }
    }

    fun isBackupConfModeEnabled(): Boolean {
        return appConfig.backupConfMode
    }

    fun setSyncConfModeEnabled(enable: Boolean) {
        if (enable) {
            logger.i("app_config", "Setting sync conf mode enabled")
        } else {
            logger.i("app_config", "Setting sync conf mode disabled")
        }
        // Writes the same backupConfMode field that isBackupConfModeEnabled reads.
        appConfig.backupConfMode = enable
        try {
            SerializableAppConfig.saveToFile(appConfig, "syncConfModeEnabled")
            // The backup is signalled only if the save did not throw; a failed save skips it.
            if (enable) {
                // if we have turned it on, signal a backup:
                SingletonBackupConfig.getInstance().backupConfigSendSignal()
            }
        } catch (e: Exception) {
            // Config save failed, continue
            logger.e("app_config", "MUDEXP_00187: Failed to get context for saving config: ${e.message}", e)
        }
    }

    // Rewrites the root domain of a URL when firewall bypass mode is on
    fun u(url: String): String {
        if (appConfig.firewallBypassModeEnabled) {
            return url.replace("welvilin.net", appConfig.firewallBypassRootDomain)
        } else {
            return url
        }
    }
}
