/*
 * Lazily creates one shared holder whose SerializableAppConfig backs every getter, while each
 * setter changes that in-memory config and then writes all of it to file with a label string.
 * loadConfig swaps in the file's contents, or fresh defaults on any exception, so calls made
 * before it see defaults. Failures are logged with codes rather than thrown.
 */
package net.welvilin.vpn.ng.singleton

import net.welvilin.vpn.ng.serializable.SerializableAppConfig

class WelvilinSingletonAppConfig private constructor() {
    private var appConfig = SerializableAppConfig()

    companion object {
        @Volatile
        private var instance: WelvilinSingletonAppConfig? = null
        // Double-checked locking: the volatile field makes a published instance visible to the
        // unlocked check, and the second check inside synchronized stops two racing threads from
        // both constructing one.
        fun getInstance(): WelvilinSingletonAppConfig {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = WelvilinSingletonAppConfig()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Obtained once at construction; every catch block below reports through it.
     */
    private var logger = WelvilinSingletonLogger.getInstance()

    /**
     * Returns null, after logging, when the application context has not been initialised.
     */
    fun getFilesDir(): String? {
        try {
            val filesDir = WelvilinSingletonApplicationContext.getContext().filesDir.toString()

            return filesDir
        } catch (e: Exception) {
            logger.e("app_config", "MUDEXP_00183: Failed to get files dir: ${e.message}", e)
            return null
        }
    }

    fun loadConfig() {
        try {
            appConfig = SerializableAppConfig.loadFromFile()
        } catch (e: Exception) {
            logger.e("app_config", "MUDEXP_00184: Failed to load configuration: ${e.message}", e)
            appConfig = SerializableAppConfig()
        }
    }

    fun isAutoLoginEnabled(): Boolean {
        return appConfig.loginRememberMe
    }

    fun setLoginData(rememberMe: Boolean) {
        appConfig.loginRememberMe = rememberMe
        // The field is set before saving, so if the write fails the new value still applies in
        // memory until the next loadConfig.
        try {
            SerializableAppConfig.saveToFile(appConfig, "loginData")
        } catch (e: Exception) {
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
            logger.e("app_config", "MUDEXP_00186: Failed to get context for saving config: ${e.message}", e)
        }
    }

    fun isBackupConfModeEnabled(): Boolean {
        return appConfig.backupConfMode
    }

    /**
     * Writes backupConfMode, the same field isBackupConfModeEnabled reads.
     */
    fun setSyncConfModeEnabled(enable: Boolean) {
        if (enable) {
            logger.i("app_config", "Setting sync conf mode enabled")
        } else {
            logger.i("app_config", "Setting sync conf mode disabled")
        }
        appConfig.backupConfMode = enable
        try {
            SerializableAppConfig.saveToFile(appConfig, "syncConfModeEnabled")
        } catch (e: Exception) {
            logger.e("app_config", "MUDEXP_00187: Failed to get context for saving config: ${e.message}", e)
        }
    }

    /**
     * URL을 처리합니다. 방화벽 우회 모드가 활성화된 경우 URL을 변경합니다.
     * @param url 처리할 URL
     * @return 처리된 URL
     */
    fun u(url: String): String {
        // 방화벽 우회 모드가 활성화된 경우
        if(appConfig.firewallBypassModeEnabled) {
            // 기본 도메인 부분을 우회 root 도메인으로 변경
            return url.replace("vpnservice.example", appConfig.firewallBypassRootDomain)
        }

        return url
    }

}
