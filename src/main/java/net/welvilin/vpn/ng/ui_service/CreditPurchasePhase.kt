package net.welvilin.vpn.ng.ui_service

/** Active purchase phase. */
enum class CreditPurchasePhase {
    /**
     * Any phase other than IDLE makes canChoose false in CreditsBillingState.
     */
    IDLE, OPENING, VERIFYING, PENDING, REVIEW, COMPLETE,
}
