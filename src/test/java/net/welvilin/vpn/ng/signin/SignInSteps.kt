package net.welvilin.vpn.ng.signin

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.Screen
import net.welvilin.vpn.ng.ui_model.UiModelAppView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the sign-in tests: app start, the form, the server fixtures, browser and clipboard. */
object SignInSteps {
    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun ActivityController<MainActivity>.finishApp() { pause().stop().destroy() }

    fun ActivityController<MainActivity>.model(): UiModelAppView = ViewModelProvider(get())[UiModelAppView::class.java]

    /** Clicks the switch or checkbox just before the text [label]. */
    fun toggle(label: String) {
        val text = Screen.waitFor(label)
        val siblings = text.parent!!.children
        siblings.take(siblings.indexOfFirst { it.id == text.id })
            .last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle()
    }

    /** Clicks the clickable node whose own text is exactly [text] (where a title shows the same words). */
    fun clickButton(text: String) {
        Screen.waitFor(text)
        Screen.nodes().last { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle()
    }

    /** Fills the sign-in form (reached from the guest welcome) and submits it. */
    fun signIn(name: String, password: String, rememberMe: Boolean = false) {
        Screen.click("I already have an account")
        Screen.type("Username", name)
        Screen.type("Password", password)
        if (rememberMe) toggle("Remember me")
        Screen.click("Sign in")
    }

    /** Signs a guest out through the drawer and its confirmation, back to the guest welcome. */
    fun signOutGuest() {
        Screen.click("Open menu")
        clickButton("Sign out")
        clickButton("Sign out")
        Screen.waitFor("Start for free")
    }

    /** The name of the account the app is signed in with, as its view model holds it. */
    fun ActivityController<MainActivity>.userName(): String = model().userInfo.value!!.username

    fun browsed(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    fun clipboard(): String = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        .primaryClip!!.getItemAt(0).text.toString()

    private fun post(url: String, vararg form: Pair<String, String>): String {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        return OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use { it.body!!.string() }
    }

    /** Fixture: five failed sign-ins, after which the server locks [name] behind its captcha. */
    fun lock(name: String) = repeat(5) {
        post("https://vpn-service.example/api/signin_ng_v4", "username" to name, "password" to "wrong", "device" to "android")
    }
}
