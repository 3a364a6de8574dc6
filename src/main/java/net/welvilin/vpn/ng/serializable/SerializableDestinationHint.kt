/*
 * Serializable destination hint whose two ids default to -1 when not given.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.Serializable

@Serializable
data class SerializableDestinationHint(
    val location: String,
    val iid: Int = -1,
    val rid: Int = -1,
) {
    companion object {
        fun createUnknown(): SerializableDestinationHint =
            SerializableDestinationHint("Unknown")
    }

    /**
     * Leaves out iid and rid, so hints that differ only by id print the same.
     */
    override fun toString(): String = location
}
