package net.welvilin.vpn.ng.ui.main.credits

/**
 * 크레딧 옵션
 */
public data class CreditOption(
    val sku: String,
    val price: String
)
