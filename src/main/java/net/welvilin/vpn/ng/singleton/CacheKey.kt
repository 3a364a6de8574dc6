/*
 * Serializable six-field key; data-class equality and hashing compare all six fields.
 */
package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.Serializable

@Serializable
data class CacheKey(
    val uid: Int,
    val iid: Int,
    val rid: Int,
    val isAdvancedOrMultiPath: Boolean,
    val sidFrom: Int,
    val sidTo: Int
)
