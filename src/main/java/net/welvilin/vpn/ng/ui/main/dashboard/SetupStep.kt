/*
 * Enumerates the setup stages; their ordinals follow declaration order, SCOPE to REVIEW.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

enum class SetupStep {
    SCOPE,
    APPS,
    PROVIDER,
    FREE_SERVER,
    REGION,
    SERVER,
    REVIEW,
}
