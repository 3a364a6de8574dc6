/*
 * Content-type function that returns null for any item passed in.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

private object DefaultItemContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(p1: Any?) = null
}
