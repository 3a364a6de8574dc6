package net.welvilin.vpn.ng.ui.main.dashboard

// Passes the observed flag through unchanged.
internal class SettingsSavedFlagLambda : suspend (Boolean) -> Boolean {
    /**
     * Returns its argument as is and never actually suspends, despite the suspend signature.
     */
    override suspend fun invoke(p1: Boolean): Boolean {
        return p1
    }
}
