package net.welvilin.vpn.ng.dashboard

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Test helper of the dashboard tests: exact-text clicks (the drawer holds look-alike texts) and a first connection. */
object Dash {
    private fun SemanticsNode.words() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun has(text: String) = Screen.nodes().any { text in it.words() }

    /** Waits until no node shows exactly [text]. */
    fun gone(text: String) {
        repeat(100) { if (!has(text)) return; Screen.idle(100) }
        error("\"$text\" still shown: ${Screen.texts()}")
    }

    /** Waits for a node whose text is exactly [text], then clicks it or its nearest clickable ancestor. */
    fun tap(text: String, seconds: Int = 20, first: Boolean = false) {
        val end = System.currentTimeMillis() + seconds * 1000L
        var node: SemanticsNode? = null
        while (node == null) {
            node = Screen.nodes().filter { text in it.words() }.let { if (first) it.firstOrNull() else it.lastOrNull() }
            check(node != null || System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${Screen.texts()}" }
            if (node == null) Screen.idle(100)
        }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle(300)
    }

    /** Clicks the node tagged [tag]. */
    fun tapTag(tag: String) = tapTag(Regex.fromLiteral(tag))

    /** Toggles the first row with a checkbox (an app in the app list). */
    fun tapFirstCheckbox() {
        var node: SemanticsNode? = null
        repeat(200) {
            node = node ?: Screen.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null && it.config.getOrNull(SemanticsActions.OnClick) != null }
            if (node == null) Screen.idle(100)
        }
        checkNotNull(node) { "no app row: ${Screen.texts()}" }.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle(300)
    }

    /** Clicks the [index]th node whose test tag matches [tag]. */
    fun tapTag(tag: Regex, index: Int = 0) {
        val nodes = Screen.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.TestTag)?.let(tag::matches) == true }
        check(nodes.size > index) { "no tag $tag #$index; screen: ${Screen.texts()}" }
        nodes[index].config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle(300)
    }

    /**
     * Lets frames run only as the clock advances. Compose's Popup (dropdown menus) polls its
     * position every frame, and Robolectric's vsync advances the clock itself, so idling never ends.
     */
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** Picks [code] ("all" for every country) in a picker's country filter menu. */
    fun country(code: String) { tapTag("country-filter"); tapTag("country-$code") }

    /** Starts the app as SignedIn.start does, keeping the activity controller (for recreate). */
    fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        SignedIn.signIn()
        return controller
    }

    /**
     * Signs in and makes a first connection (all apps, relay, region KR Seoul) through the setup
     * wizard; its Connect saves it and returns to the dashboard once the route is ready.
     */
    fun startConnected(): ActivityController<MainActivity> {
        val controller = start()
        for (step in listOf("Set up connection", "All apps", "Welvilin relay servers", "KR Seoul", "Connect")) tap(step)
        Screen.waitFor("Route ready", 40)
        dismissNotificationAsk()
        return controller
    }

    fun dismissNotificationAsk() { if (has("Not now")) tap("Not now") }
}
