/*
 * Loads an installed app's icon from the package manager and renders it as a square Compose bitmap
 * with the requested side length, or returns null if that fails.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.app_selection

import android.content.pm.PackageManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.util.concurrent.CancellationException

internal fun appIconBitmap(
    packageManager: PackageManager,
    packageName: String,
    size: Int,
): ImageBitmap? =
    try {
        packageManager.getApplicationIcon(packageName).toBitmap(width = size, height = size)
            .asImageBitmap()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it still propagates instead of being swallowed by the
        // general catch below.
        throw e
    } catch (e: Exception) {
        // Any other failure, such as an unknown package name, gives null, so callers must handle a
        // missing icon.
        null
    }
