package net.welvilin.vpn.ng.signin

import net.welvilin.vpn.ng.network.restorableSession
import net.welvilin.vpn.ng.serializable.SerializableSignInUser
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which saved sign-in is restored at start: it must be complete and belong to this session or a running tunnel. */
class SessionRestorationRulesTest {
    private val saved = SerializableSignInUser(uid = 7, username = "alice", tokenV3 = "t")

    private fun restores(
        account: SerializableSignInUser = saved, status: Int = 200, live: Int? = null, savedUid: Int? = null, tunnel: Boolean = false,
    ) = restorableSession(account, status, live, savedUid, tunnel) != null

    @Test
    fun restoresOnlyAMatchingCompleteSession() {
        assertEquals(
            listOf(true, true, true, false, false, false, false, false),
            listOf(
                restores(live = 7), restores(savedUid = 7), restores(tunnel = true),
                restores(), restores(live = 8, tunnel = true), restores(status = 401, live = 7),
                restores(saved.copy(tokenV3 = ""), live = 7), restores(saved.copy(uid = 0), live = 0),
            ),
        )
    }
}
