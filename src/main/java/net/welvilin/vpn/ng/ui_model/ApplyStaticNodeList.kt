/*
 * Publishes an already sorted static node list to view state as is.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

internal fun UiModelAppView.applyStaticNodeList(
    sortedList: List<SerializableStaticNodeInfo>,
) {
    _staticNodeList.value = sortedList
}
