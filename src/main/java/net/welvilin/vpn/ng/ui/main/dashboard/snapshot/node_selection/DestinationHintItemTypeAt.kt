/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

private class DestinationHintItemTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? =
    contentType(items[index])
    }
