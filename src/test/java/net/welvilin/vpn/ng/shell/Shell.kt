package net.welvilin.vpn.ng.shell

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.SignedIn
import net.welvilin.vpn.ng.ui_model.UiModelAppView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the shell, settings and account tests. */
object Shell {
    lateinit var app: ActivityController<MainActivity>

    /** Starts the app and signs in with [account] through the sign-in screen (as SignedIn.start). */
    fun start(account: Pair<String, String> = SignedIn.newAccount()): Pair<String, String> {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        return SignedIn.signIn(account)
    }

    fun model(): UiModelAppView = ViewModelProvider(app.get())[UiModelAppView::class.java]

    /** Clicks the last node with a text exactly [text] (or its clickable ancestor): drawer items, dialog buttons. */
    fun clickLast(text: String) {
        Screen.waitFor(text)
        var node: SemanticsNode? = Screen.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle(500)
    }

    /** Opens the drawer (going back first from an inner screen) and picks [item]. */
    fun drawer(item: String) {
        if (Screen.find("Navigate back") != null) Screen.click("Navigate back")
        Screen.click("Open menu")
        Screen.idle(500)
        clickLast(item)
        Screen.idle(1000)
    }

    /** The title the app bar shows: the text right after its navigation icon. */
    fun title(): String {
        val texts = Screen.texts()
        return texts[texts.indexOfFirst { it == "Open menu" || it == "Navigate back" } + 1]
    }

    /** The URL of the next ACTION_VIEW the app started, if any. */
    fun browsed(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** Fixture: the account's JWT, from the server's sign-in endpoint. */
    fun jwt(account: Pair<String, String>): String =
        Regex("\"jwt\":\\s*\"([^\"]+)\"").find(SignedIn.elsewhere(account))!!.groupValues[1]

    /** Fixture: stores [json] as a backup of [account] on the server. */
    fun postBackup(account: Pair<String, String>, json: String) {
        val request = Request.Builder().url("https://vpn-service.example/api/android/ng/backup")
            .header("Authorization", jwt(account)).post(json.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(Regex("\"status\":\\s*200").containsMatchIn(it.body!!.string())) }
    }
}
