/*
 * Maps a list position to its item, then to that item's key.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    public override operator fun invoke(index: Int): Any = key((items)[index])
}
