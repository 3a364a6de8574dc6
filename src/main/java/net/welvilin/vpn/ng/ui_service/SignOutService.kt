package net.welvilin.vpn.ng.ui_service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A service class that handles user sign-out operations.
 *
 * @property logger The logger instance used for logging sign-out events.
 * @property fileService The service instance used for file operations.
 */
class SignOutService(
    private val logger: Logger = WelvilinLogger(),
    private val fileService: FileService = DefaultFileService()
) {

    /**
     * Signs out the user by deleting application configuration and sign-in data files.
     *
     * @return A [Boolean] indicating the success of the sign-out operation:
     *         - `true` if both files are successfully deleted
     *         - `false` if any file deletion fails or an exception occurs
     */
    suspend fun signOut(): Boolean {
        logger.i("signout", "Signing out...")
        return withContext(Dispatchers.IO) {
            try {
                // Both deletes run even if the first returns false; only an exception from the
                // first skips the second.
                val appConfigResult = fileService.deleteAppConfig()
                val signInResult = fileService.deleteSignIn()

                // Success needs both files gone; one failed delete makes the whole sign-out false.
                if (appConfigResult && signInResult) {
                    logger.i("signout", "Sign out completed successfully.")
                    true
                } else {
                    // No exception exists on this path, so none is passed to the logger.
                    logger.e("signout", "MUDEXP_00026: Sign out failed because one or more files could not be deleted.", null)
                    false
                }
            } catch (e: Exception) {
                logger.e("signout", "MUDEXP_00027: Error during sign out: ${e.message}", e)
                false
            }
        }
    }
}
