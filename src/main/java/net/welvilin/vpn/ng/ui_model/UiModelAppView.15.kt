package net.welvilin.vpn.ng.ui_model

import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.ConnectionBackup
import net.welvilin.vpn.ng.serializable.SerializableBackupItem
import net.welvilin.vpn.ng.serializable.SerializableBackupListResponse
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import okhttp3.Request

class UiModelAppView(
    private val app: MainApplication,
    private val dependencies: AppViewDependencies,
) : AndroidViewModel(app) {
    data class NodeListOptions(
        val query: String,
        val sort: String,
    )

    data class ConnectionChange(
        val before: SerializableSnapshotConfig?,
        val after: SerializableSnapshotConfig,
    )

    //region - private
    private companion object {

    }

    private var logger = dependencies.logger
    private val json = dependencies.json
    private var backupFetchJob: Job? = null
    private val snapshotMutex = dependencies.snapshotMutex
    private val _backupList = dependencies.backupList
    private val _isLoadingBackups = dependencies.isLoadingBackups
    private val _backupError = dependencies.backupError

    private suspend fun loadUserInfoFromFile(): SerializableUserInfoUser? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                SerializableUserInfo.loadFromFile()?.takeIf {
                    // Only content with status 200 yields a user; anything else gives null.
                    it.status == 200
                }?.user
            } catch (e: Exception) {
                // Rethrow cancellation so it is not logged and turned into a missing user.
                if (e is CancellationException) throw e
                logger.e(
                    "user_info",
                    "MUDEXP_00311: Error loading user info from file: ${e.message}",
                    e
                )
                null
            }
        }
    }
    //endregion - private

    //region - (public) backup
    fun fetchBackups() {
        val job = backupFetchJob
        // Only one fetch runs at a time; a call during an active fetch returns without resetting
        // the loading or error state.
        if (job != null && job.isActive) {
            return
        }
        _isLoadingBackups.value = true
        _backupError.value = null
        backupFetchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val auth = dependencies.backupAuthorization()
                // A missing or blank authorization fails before any request and ends up as the
                // generic backup error.
                if (auth.isNullOrBlank()) throw IllegalStateException("Sign in required")
                val request =
                    Request.Builder()
                        .url(getAppConfig().u("https://vpn-service.example/api/android/ng/backup"))
                        .addHeader("Authorization", auth)
                        .get()
                        .build()
                val response = dependencies.backupClient().newCall(request).awaitText()
                if (!response.isSuccessful) throw IllegalStateException("Backup request failed")
                val responseBody =
                    json.decodeFromString(
                        SerializableBackupListResponse.serializer(),
                        response.text
                    )
                // The list is replaced only on full success, so a failed fetch keeps the previous
                // list.
                if (responseBody.status != 200 || responseBody.backups == null) {
                    throw IllegalStateException("Invalid backup response")
                }
                _backupList.value = responseBody.backups
            } catch (e: CancellationException) {
                // Cancellation is rethrown without setting an error, but the finally block still
                // clears the loading flag.
                throw e
            } catch (e: Exception) {
                logger.e("backup", "MUDEXP_00351: Cannot load backups", e)
                _backupError.value =
                    app.getString(R.string.workflow_backups_failed)
            } finally {
                _isLoadingBackups.value = false
            }
        }
    }

    suspend fun restoreBackup(
        backupItem: SerializableBackupItem,
        context: Context
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Restores are serialized with other snapshot work, and the running-service check happens
        // inside the lock so the check and the restore see the same state.
        snapshotMutex.withLock {
            if (app.isWelvilinServiceRunning()) {
                return@withLock (false to app.getString(R.string.workflow_restore_disconnect))
            }
            try {
                val backup =
                    json.decodeFromString(ConnectionBackup.serializer(), backupItem.json)
                // Once the restore has started, cancelling the caller does not interrupt it, so it
                // is not stopped halfway.
                withContext(NonCancellable) {
                    restoreBackupConnection(context, backup, this@UiModelAppView)
                }
                true to app.getString(R.string.backup_restored_successfully)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("backup", "MUDEXP_00352: Cannot restore backup", e)
                false to app.getString(
                    if (e.suppressedExceptions.isEmpty()) R.string.workflow_restore_failed else R.string.workflow_restore_incomplete
                )
            }
        }
    }

    fun openGooglePlayPurchaseHistory(context: Context) {
        viewModelScope.launch(Dispatchers.Main) {
            dependencies.showGooglePlayPurchaseHistory(context, this@UiModelAppView)
        }
    }
    //endregion - (public) backup

}
