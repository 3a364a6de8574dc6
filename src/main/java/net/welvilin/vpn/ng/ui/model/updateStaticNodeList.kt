/*
 * Publishes an already sorted static node list to the view model unchanged.
 */
package net.welvilin.vpn.ng.ui.model

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

internal fun WelvilinAppViewModel.updateStaticNodeList(
    sortedList: List<SerializableStaticNodeInfo>
) {
    _staticNodeList.value = sortedList
}
