package net.welvilin.vpn.ng

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Test helper: accounts on the stand-in server, and the app signed in through its sign-in screen. */
object SignedIn {
    /** Creates an account on the server (a fixture, not the app's own sign-up) and returns its name and password. */
    fun newAccount(prefix: String = "t"): Pair<String, String> {
        val name = prefix + System.nanoTime().toString(36)
        val password = "pw-$name"
        val body = FormBody.Builder().add("username", name).add("password", password)
            .add("email", "$name@mail.example").add("device", "android").add("version", "test").build()
        OkHttpClient().newCall(Request.Builder().url("https://vpn-service.example/api/signup").post(body).build())
            .execute().use { check(Regex("\"status\":\\s*200").containsMatchIn(it.body!!.string())) }
        return name to password
    }

    /** The activity [start] launched, for the host's lifecycle and window steps. */
    lateinit var activity: ActivityController<MainActivity>
        private set

    /** The account the app was last signed in with through [signIn]. */
    var account: Pair<String, String>? = null
        private set

    /** Signs [account] in on another device through the server's sign-in API and returns the server's reply. */
    fun elsewhere(account: Pair<String, String>): String {
        val body = FormBody.Builder().add("username", account.first).add("password", account.second)
            .add("device", "android").add("version", "test").build()
        return OkHttpClient().newCall(Request.Builder().url("https://vpn-service.example/api/signin_ng_v4").post(body).build())
            .execute().use { it.body!!.string() }
    }

    /** Starts the app, signs in with [account] on the sign-in form and waits for the main screen. */
    fun start(account: Pair<String, String> = newAccount()): Pair<String, String> {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        return signIn(account)
    }

    /** Signs in with [account] on the sign-in form the app shows and waits for the main screen. */
    fun signIn(account: Pair<String, String> = newAccount()): Pair<String, String> {
        Screen.click("I already have an account")
        Screen.type("Username", account.first)
        Screen.type("Password", account.second)
        Screen.click("Sign in")
        Screen.waitFor(MAIN)
        this.account = account
        return account
    }

    /** The uid the server gave the account [name] (from the server's state under target/stubs). */
    fun uid(name: String): Int = Json.parseToJsonElement(File("target/stubs/accounts.json").readText())
        .jsonObject["accounts"]!!.jsonArray.map { it.jsonObject }
        .first { it["username"]!!.jsonPrimitive.content == name }["uid"]!!.jsonPrimitive.int

    /** A text the main screen (dashboard) shows once signed in. */
    const val MAIN = "Connection details"
}
