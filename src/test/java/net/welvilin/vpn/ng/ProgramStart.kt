package net.welvilin.vpn.ng

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start on a desktop (build/start.sh runs it; the test run leaves it out): boots the
 * app in Robolectric through its manifest, lets it run until idle, writes the screen to a PNG and
 * prints the screen's visible text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProgramStart {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.idle(System.getProperty("start.millis", "5000").toLong())
        val png = File(System.getProperty("start.png", "target/screen.png"))
        Screen.png(png)
        println("Screen written to ${png.absolutePath}; its text:")
        Screen.texts().forEach(::println)
    }
}
