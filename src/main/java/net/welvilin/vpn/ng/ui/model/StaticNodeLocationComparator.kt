/*
 * Orders static node infos by their location.
 */
package net.welvilin.vpn.ng.ui.model

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

class StaticNodeLocationComparator : Comparator<SerializableStaticNodeInfo> {
    override fun compare(
        o1: SerializableStaticNodeInfo?,
        o2: SerializableStaticNodeInfo?
    ): Int {
        // Both nodes must be non-null or the !! operator throws. A null location sorts before any
        // non-null one.
        return compareValues(o1!!.location, o2!!.location)
    }
}
