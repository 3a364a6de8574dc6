/*
 * Abstracts persistence of one guest credential; load may surface keystore and cipher exceptions,
 * and the default clearIfMatches builds a compare-then-clear from load and clear.
 */
package net.welvilin.vpn.ng.network

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface GuestCredentialStore {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * A null result makes clearIfMatches return false without clearing.
     */
    fun load(): GuestCredential?

    fun save(credential: GuestCredential)

    @Throws(IOException::class)
    fun clear()

    /**
     * Clears the stored credential only when it names this uid and username; true when it did.
     */
    fun clearIfMatches(uid: Int, username: String): Boolean {
        // Exceptions from load propagate to the caller, and nothing is cleared then.
        val stored = load() ?: return false
        // Both uid and username must match; for example, a stored uid 7 with a different username
        // is left in place.
        if (stored.uid != uid || stored.username != username) return false
        clear()
        return true
    }
}
