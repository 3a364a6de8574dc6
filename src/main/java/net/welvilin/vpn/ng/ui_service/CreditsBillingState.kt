package net.welvilin.vpn.ng.ui_service

/** Billing catalog and purchase state for the credits UI. */
data class CreditsBillingState(
    val catalog: CreditsCatalogPhase = CreditsCatalogPhase.IDLE,
    val products: List<CreditProduct> = emptyList(),
    val purchase: CreditPurchasePhase = CreditPurchasePhase.IDLE,
    val errorRes: Int? = null,
) {
    /**
     * True only when the catalog is READY and no purchase is underway.
     */
    val canChoose: Boolean
        get() = catalog == CreditsCatalogPhase.READY &&
                purchase == CreditPurchasePhase.IDLE
}
