package net.welvilin.vpn.ng

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: reads and drives the Compose screens of the running app through their semantics
 * trees, window by window (the Compose test library is not served here).
 */
object Screen {
    private fun windows(): List<View> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(WindowManagerGlobal.getInstance()) as List<View>).toList()
    }

    private fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> =
        windows().flatMap(::roots).flatMap {
            it.measureAndLayoutForTest()
            it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.words() }

    /** Runs the main looper and the frame clock for about [millis], letting background work post back. */
    fun idle(millis: Long = 200) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(4)
        } while (System.currentTimeMillis() < end)
    }

    fun find(text: String): SemanticsNode? = nodes().firstOrNull { node -> node.words().any { text in it } }

    /** Waits (idling) until a node shows [text]; fails with the screen's text after [seconds]. */
    fun waitFor(text: String, seconds: Int = 20): SemanticsNode {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            find(text)?.let { return it }
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; screen: ${texts()}" }
            idle(100)
        }
    }

    /** Clicks the node showing [text], or its nearest clickable ancestor. */
    fun click(text: String) {
        var node: SemanticsNode? = waitFor(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled or filled with [label]. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && n.words().any { label in it }
        } ?: error("no field \"$label\"; screen: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Draws the top window into a PNG. */
    fun png(file: File) {
        val view = windows().last()
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
