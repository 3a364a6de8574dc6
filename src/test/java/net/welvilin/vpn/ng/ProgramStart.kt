package net.welvilin.vpn.ng

import java.io.File
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The program's start on a desktop (build/start.sh runs it; the test run leaves it out): boots the
 * app in Robolectric through its manifest, lets it run until idle, writes the screen to a PNG and
 * prints the screen's visible text.
 */
class ProgramStart : AppTest() {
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
