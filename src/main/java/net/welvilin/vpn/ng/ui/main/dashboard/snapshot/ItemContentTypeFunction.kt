/*
 * Adapts a per-item content-type function into a per-position lookup over the list.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    public override operator fun invoke(index: Int): Any? = contentType((items)[index])
}
