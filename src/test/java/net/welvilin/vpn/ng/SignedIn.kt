package net.welvilin.vpn.ng

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric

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

    /** Starts the app, signs in with [account] on the sign-in form and waits for the main screen. */
    fun start(account: Pair<String, String> = newAccount()): Pair<String, String> {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        return signIn(account)
    }

    /** Signs in with [account] on the sign-in form the app shows and waits for the main screen. */
    fun signIn(account: Pair<String, String> = newAccount()): Pair<String, String> {
        Screen.click("I already have an account")
        Screen.type("Username", account.first)
        Screen.type("Password", account.second)
        Screen.click("Sign in")
        Screen.waitFor(MAIN)
        return account
    }

    /** A text the main screen (dashboard) shows once signed in. */
    const val MAIN = "Connection details"
}
