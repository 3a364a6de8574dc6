/*
 * A suspending extension that returns its receiver Boolean unchanged and does nothing else.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

suspend fun Boolean.identityFlag(): Boolean = this
