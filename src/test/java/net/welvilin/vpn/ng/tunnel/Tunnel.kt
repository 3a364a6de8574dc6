package net.welvilin.vpn.ng.tunnel

import host.ShadowVpnBuilder
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.nio.ByteBuffer
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * Test helper: plays the Android host for the tunnel service (starts the service the app asked
 * for, delivers later commands to it, destroys it once it stopped itself) and talks through the
 * interface's other end.
 */
object Tunnel {
    var service: ServiceController<MainTunnelService>? = null
    private var startId = 0

    fun app() = RuntimeEnvironment.getApplication()

    fun activity(): MainActivity {
        val f = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        fun all(v: android.view.View): Sequence<android.view.View> = sequenceOf(v) +
            ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } } ?: emptySequence())
        @Suppress("UNCHECKED_CAST")
        return (f.get(WindowManagerGlobal.getInstance()) as List<android.view.View>).asSequence().flatMap(::all)
            .mapNotNull { it.context as? MainActivity }.first()
    }

    /** Delivers the service intents the app sent, as the host would. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app()).nextStartedService ?: break
            if (intent.component?.className != MainTunnelService::class.java.name) continue
            val c = service ?: Robolectric.buildService(MainTunnelService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    /** Clicks the node whose text is exactly [text] (Screen.click matches parts, e.g. "Connect" in "Connection details"). */
    fun tap(text: String, index: Int = 0) {
        until("\"$text\"") { exact(text).size > maxOf(index, 0) }
        var node: SemanticsNode? = exact(text).let { if (index < 0) it.last() else it[index] }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node).config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle()
    }

    private fun exact(text: String) = Screen.nodes().filter { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Idles and pumps until [check] holds; fails with the screen's text after [seconds]. */
    fun until(what: String, seconds: Int = 30, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            check(System.currentTimeMillis() < end) { "$what not reached; screen: ${Screen.texts()}" }
            Screen.idle(100)
            pump()
        }
    }

    fun shows(text: String, seconds: Int = 30) = until("\"$text\"", seconds) { Screen.find(text) != null }

    /** Starts the app signed in, with the "Tokyo" connection (through Tokyo 1) added as below unless [tokyo] is false; returns the account. */
    fun start(tokyo: Boolean = true): Pair<String, String> {
        animationsOff()
        val account = SignedIn.start()
        if (tokyo) add("Tokyo", "Tokyo 1")
        return account
    }

    /**
     * Adds the saved connection [name] in the connection editor, as a user does: through the relay
     * [server], or else the automatic server for [destination]. It becomes the active one; then
     * back to the dashboard.
     */
    fun add(name: String, server: String?, destination: String? = null) {
        tap("Connection details")
        tap("Saved settings")
        tap("Add connection")
        Screen.type("Name", name)
        if (server != null) {
            tap("Server")
            search(server)
            tap(server)
        } else {
            tap("Destination")
            search(destination!!)
            tap(destination)
        }
        tap("Save")
        shows("Current connection")
        Screen.click("Navigate back")
        Screen.click("Navigate back")
        shows("Connect")
    }

    /** Types [text] into the picker's search field (which keeps the last search). */
    private fun search(text: String) {
        until("the search field") { Screen.nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        Screen.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        Screen.idle()
    }

    /** The server's operator takes the node at [ip] down (its tunnel ports answer nothing) or brings it back. */
    fun outage(ip: String, down: Boolean) {
        val body = okhttp3.FormBody.Builder().add("ip", ip).add("down", if (down) "1" else "0").build()
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://operator.example/outage").post(body).build())
            .execute().use { check(it.isSuccessful) { it.body!!.string() } }
    }

    /**
     * Animations off, as on a test device: spinners run endless animations that Robolectric's
     * frame clock never gets past, which would keep idling from ending.
     */
    fun animationsOff() =
        android.provider.Settings.Global.putFloat(app().contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)

    /** Notifications allowed and VPN consent given earlier, so connecting asks nothing. */
    fun consentGiven() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
    }

    /** Connects from the dashboard's connect button with VPN consent already given. */
    fun connect() {
        consentGiven()
        tap("Connect")
        shows("Connected")
    }

    /** Answers the system's VPN consent screen the app opened with [resultCode]. */
    fun answerConsent(resultCode: Int) {
        val shadow = shadowOf(activity())
        until("the VPN consent request") { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult
        check(request.intent.action == "android.net.vpn.PREPARE")
        shadow.receiveResult(request.intent, resultCode, null)
        Screen.idle()
    }

    /** The tunnel's log lines (the native log the app's logger writes to) that contain [text]. */
    fun logLines(text: String) = (net.welvilin.vpn.ng.JniWrapper.getInstance().logGetContents() ?: "")
        .lines().count { text in it }

    /** Sends an ICMP echo request into the interface and returns the reply's ICMP type (0 = echo reply). */
    fun ping(): Int {
        val peer = checkNotNull(ShadowVpnBuilder.peer)
        peer.write(ByteBuffer.wrap(echoRequest()))
        val reply = ByteBuffer.allocate(2048)
        peer.configureBlocking(false)
        val end = System.currentTimeMillis() + 10_000
        while (peer.read(reply) <= 0) {
            check(System.currentTimeMillis() < end) { "no reply from the tunnel" }
            Screen.idle(50)
        }
        return reply.get(20).toInt()
    }

    private fun echoRequest(): ByteArray {
        val p = ByteArray(28 + 32)
        val h = intArrayOf(0x45, 0, 0, p.size, 0, 0, 0x40, 0, 64, 1, 0, 0, 10, 111, 0, 2, 10, 111, 0, 1)
        h.forEachIndexed { i, v -> p[i] = v.toByte() }
        p[2] = (p.size shr 8).toByte(); p[3] = p.size.toByte()
        sum(p, 0, 20, 10)
        p[20] = 8; p[24] = 0x12; p[26] = 1
        sum(p, 20, p.size, 22)
        return p
    }

    private fun sum(p: ByteArray, from: Int, to: Int, at: Int) {
        var s = 0
        for (i in from until to step 2) s += ((p[i].toInt() and 255) shl 8) + (p[i + 1].toInt() and 255)
        while (s shr 16 != 0) s = (s and 0xffff) + (s shr 16)
        s = s.inv() and 0xffff
        p[at] = (s shr 8).toByte(); p[at + 1] = s.toByte()
    }
}
