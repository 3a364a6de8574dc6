/*
 * Signs the user out in two guarded stages: a first commit against the session generation cancels
 * configuration sync, then a second commit on the IO dispatcher clears the log-report username and
 * deletes the stored user-info, app-config and sign-in files. Both commits pass the same
 * generation and the current coroutine Job, so a rejected commit at either stage ends the call
 * with false.
 */
package net.welvilin.vpn.ng.ui_service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.network.ConfigurationSync
import net.welvilin.vpn.ng.serializable.SerializableAppConfig
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonLogger

class UiServiceSignOut(
    private val logger: SingletonLogger = SingletonLogger.getInstance()
) {

    /**
     * By default a new generation is taken from the guard at call time; a caller may pass one
     * obtained earlier.
     */
    suspend fun signOut(generation: Long = AccountSession.guard.begin()): Boolean =
        if (!AccountSession.guard.commit(generation, currentCoroutineContext()[Job]) {
                ConfigurationSync.cancelForSignOut(SingletonApplicationContext.getContext())
            }
        ) false
        else {
            logger.i("signout", "Signing out...")

            withContext(Dispatchers.IO) {
                try {
                    // Stays false unless the commit block runs, so a block that never runs reports
                    // failure.
                    var step1 = false
                    if (AccountSession.guard.commit(generation, currentCoroutineContext()[Job]) {
                            MainApplication.getInstance().logReports.setUsername(null)
                            step1 = true
                            // Each delete is called before the && check, so every file is
                            // attempted even after an earlier one fails, and a single false
                            // sticks.
                            step1 = SerializableUserInfo.deleteFile() && step1
                            step1 = SerializableAppConfig.deleteFile() && step1
                            step1 = SerializableSignIn.deleteFile() && step1
                        } && step1
                    ) {
                        logger.i("signout", "Sign out completed successfully.")
                        true
                    } else {
                        logger.e(
                            "signout",
                            "MUDEXP_00026: Sign out failed because one or more files could not be deleted.",
                            null
                        )
                        false
                    }
                } catch (e: Exception) {
                    // Any exception from the commit or the deletions is logged and turned into
                    // false rather than thrown.
                    logger.e("signout", "MUDEXP_00027: Error during sign out: ${e.message}", e)
                    false
                }
            }

        }

}
