/*
 * Holds one license entry, where only the file is required.
 */
package net.welvilin.vpn.ng.ui.main.settings

/**
 * When omitted, name defaults to an empty string and label to zero.
 */
internal data class License(val file: String, val name: String = "", val label: Int = 0)
