/*
 * Implements FileService by handing each delete to the matching serializable type's deleteFile and
 * returning its Boolean unchanged.
 */
package net.welvilin.vpn.ng.ui_service

import net.welvilin.vpn.ng.serializable.SerializableAppConfig
import net.welvilin.vpn.ng.serializable.SerializableSignIn

class DefaultFileService : FileService {
    override fun deleteAppConfig(): Boolean {
        return SerializableAppConfig.deleteFile()
    }

    override fun deleteSignIn(): Boolean {
        return SerializableSignIn.deleteFile()
    }
}
