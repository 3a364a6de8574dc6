/*
 * Serializable data-class key whose equality and hashing compare all six fields, so any differing
 * value gives a distinct key.
 */
package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.Serializable

@Serializable
data class ShortestCacheKey(
    val uid: Int,
    val iid: Int,
    val rid: Int,
    val isAdvancedOrMultiPath: Boolean,
    val sidFrom: Int,
    val sidTo: Int
)
