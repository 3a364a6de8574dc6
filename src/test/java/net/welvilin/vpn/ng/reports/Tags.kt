package net.welvilin.vpn.ng.reports

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.welvilin.vpn.ng.Screen

/** Clicks the node tagged [tag] (texts can stand twice on a screen, e.g. in the drawer and the dashboard). */
fun clickTag(tag: String) {
    var node = (0 until 100).firstNotNullOfOrNull {
        Screen.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: run { Screen.idle(100); null }
    }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    checkNotNull(node) { "no clickable \"$tag\"; screen: ${Screen.texts()}" }.config[SemanticsActions.OnClick].action!!.invoke()
    Screen.idle()
}

/** Opens the drawer and follows its item [route]. */
fun drawerTo(route: String) {
    Screen.click("Open menu")
    clickTag("drawer-item-$route")
}

/** Clicks the last clickable node whose text is exactly [text] (a dialog's button comes after the screen beneath). */
fun clickLast(text: String) {
    Screen.waitFor(text)
    val node = Screen.nodes().last { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    Screen.idle()
}

/** Clicks the node just before the one showing [text] (a Switch left of its label). */
fun toggleBeside(text: String) {
    val node = Screen.waitFor(text)
    val siblings = node.parent!!.children
    siblings[siblings.indexOfFirst { it.id == node.id } - 1].config[SemanticsActions.OnClick].action!!.invoke()
    Screen.idle()
}
