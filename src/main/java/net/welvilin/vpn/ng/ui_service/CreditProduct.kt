package net.welvilin.vpn.ng.ui_service

/**
 * A purchasable credit product with its display price and optional offer token.
 */
data class CreditProduct(
    val id: String,
    val name: String,
    val price: String,
    val priceMicros: Long,
    val currency: String,
    val offerToken: String? = null,
) {
    /**
     * Ignores name and the display price string; only id, micro-unit price, currency and offer
     * token count.
     */
    fun hasSamePriceAndOffer(other: CreditProduct): Boolean =
        id == other.id &&
            priceMicros == other.priceMicros &&
            currency == other.currency &&
            offerToken == other.offerToken
}
