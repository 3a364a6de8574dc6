package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

// Resolves the key of the item at a given list index.
class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before the key function runs.
     */
    override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
