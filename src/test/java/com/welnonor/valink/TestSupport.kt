package com.welnonor.valink

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CentralStandIn
import stubs.StandIns

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds (a throw counts as not yet), while IO work goes on in the background. */
fun idleUntil(done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(done).getOrDefault(false)) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

/** A fresh, logged-out start: the stand-ins up and the session of an earlier test dropped. */
fun freshStart(): CentralStandIn {
    val central = StandIns.central
    AccountStore.clearSession()
    AccountStore.setLoginPrefs(false, false)
    AccountStore.clearCredentials()
    VpnState.update("disconnected")
    return central
}

/** Registers an account on the central stand-in and stores its session, as LoginActivity does. */
fun signUp(name: String): CentralStandIn.Account {
    val api = CentralApi(app)
    val captcha = api.captcha()
    val result = api.register(name, "password1", captcha.id, StandIns.central.captchas.getValue(captcha.id))
    AccountStore.saveLogin(result.token, result.shareKey, result.user.username)
    AccountStore.saveStatus(result.user)
    return StandIns.central.accounts.getValue(name)
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** An app restart as ServerStore sees it: its memory is dropped and init reads back what it stored. */
fun restartServerStore() {
    for ((name, value) in listOf("prefs" to null, "serversRaw" to mutableListOf<ServerStore.Server>()))
        ServerStore::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ServerStore, value)
    ServerStore.init(app)
}
