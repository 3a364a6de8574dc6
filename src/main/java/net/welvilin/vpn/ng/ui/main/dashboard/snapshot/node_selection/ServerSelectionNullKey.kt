/*
 * A function that ignores its argument and always returns null.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

private object ServerSelectionNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
