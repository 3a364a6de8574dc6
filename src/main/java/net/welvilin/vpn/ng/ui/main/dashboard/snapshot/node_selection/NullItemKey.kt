package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

// Default lazy list item key: no key for any item.
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, whatever its type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
