/*
 * Orders static node entries by location in natural order via compareValues, which puts null
 * first.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

class LocationComparator<T> : Comparator<SerializableStaticNodeInfo> {
    override fun compare(
        a: SerializableStaticNodeInfo,
        b: SerializableStaticNodeInfo,
    ): Int = compareValues(a.location, b.location)
}
