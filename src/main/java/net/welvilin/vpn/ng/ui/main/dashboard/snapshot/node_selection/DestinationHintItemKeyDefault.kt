package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

// Gives every item no content type.
private object DestinationHintItemKeyDefault : (Any?) -> Nothing? {
  /**
   * Returns null for any value, null included, and never throws.
   */
  override fun invoke(value: Any?): Nothing? =
    null
    }
