/*
 * Abstracts deletion of the stored app config and sign-in data, each reporting a Boolean.
 */
package net.welvilin.vpn.ng.ui_service

interface FileService {
    fun deleteAppConfig(): Boolean
    fun deleteSignIn(): Boolean
}
