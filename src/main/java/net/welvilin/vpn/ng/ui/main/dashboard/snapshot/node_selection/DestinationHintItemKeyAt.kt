/*
 * Turns a per-item key function into a lookup by index over items.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

private class DestinationHintItemKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? =
    key(items[index])
    }
