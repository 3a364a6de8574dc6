package net.welvilin.vpn.ng.ui_service

/** Catalog availability for the credits surface. */
enum class CreditsCatalogPhase {
    IDLE,
    LOADING,
    /**
     * Only READY lets canChoose be true; other phases block product selection.
     */
    READY,
    ERROR,
}
