/*
 * Key function that ignores its item and always returns null.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

object DefaultItemKey : (Any?) -> Nothing? {
    public override operator fun invoke(item: Any?) = null
}
