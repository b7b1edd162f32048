/*
 * Drives the login screen end to end against the central object from freshStart. It covers
 * registering, remembered credentials and auto login, refusal of a wrong captcha or password, and
 * the forgot-password and user-center links. Each test starts fresh and polls conditions with
 * idleUntil instead of fixed delays.
 */
package com.welnonor.valink

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CentralStandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var central: CentralStandIn

    @Before
    fun setUp() { central = freshStart() }

    /** Opens the login screen and waits for its captcha; the stand-in then holds only that code. */
    private fun open(): LoginActivity {
        // Clearing first leaves the captcha requested on creation as the only entry, which the
        // default code of submit relies on.
        central.captchas.clear()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.captchaPlaceholder).visibility == View.GONE }
        return activity
    }

    /**
     * The default reads the one stored code; with zero or several entries single throws, so a test
     * must pass code explicitly when that holds.
     */
    private fun LoginActivity.submit(button: Int, user: String, password: String, code: String = central.captchas.values.single()) {
        findViewById<EditText>(R.id.usernameInput).setText(user)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<EditText>(R.id.captchaInput).setText(code)
        findViewById<View>(button).performClick()
    }

    @Test
    fun registerStoresSessionAndMainScreenShowsAccountLine() {
        val login = open()
        login.submit(R.id.registerButton, "alice", "password1")
        idleUntil { login.isFinishing }
        assertTrue(AccountStore.isLoggedIn())
        assertEquals("alice", AccountStore.username())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { ServerStore.servers.isNotEmpty() }
        val line = main.findViewById<TextView>(R.id.accountStatus).text.toString()
        assertTrue(line, line.contains("alice") && line.contains("未开通套餐"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.welcomeView).visibility)
    }

    @Test
    fun rememberFillsTheFormAndAutoLoginKeepsTheSessionAcrossStarts() {
        // clearSession drops the token but keeps the account, so the login that follows goes
        // through the login path rather than registration.
        signUp("bob"); AccountStore.clearSession()
        val login = open()
        login.findViewById<CheckBox>(R.id.autoLoginBox).isChecked = true
        login.submit(R.id.loginButton, "bob", "password1")
        idleUntil { login.isFinishing }

        // Reopening shows the remembered fields. Each app.onCreate then replays startup: the
        // session survives while auto login is on and is dropped once setLoginPrefs turns it off.
        val again = open()
        assertEquals("bob", again.findViewById<EditText>(R.id.usernameInput).text.toString())
        assertEquals("password1", again.findViewById<EditText>(R.id.passwordInput).text.toString())
        app.onCreate()
        assertTrue(AccountStore.isLoggedIn())
        AccountStore.setLoginPrefs(true, false)
        app.onCreate()
        assertFalse(AccountStore.isLoggedIn())
    }

    @Test
    fun wrongCaptchaOrPasswordIsRefused() {
        signUp("carol"); AccountStore.clearSession()
        val login = open()
        // The first captcha key is kept so the wait below can see that a refusal fetches a new
        // captcha under a different key.
        val first = central.captchas.keys.single()
        login.submit(R.id.loginButton, "carol", "password1", code = "x")
        idleUntil { login.findViewById<TextView>(R.id.loginMessage).text.contains("验证码") }
        idleUntil {
            central.captchas.keys.singleOrNull()?.let { it != first } == true &&
                login.findViewById<View>(R.id.captchaPlaceholder).visibility == View.GONE
        }
        // After the refresh the captcha field is empty, so the next submit uses the newly stored
        // code.
        assertEquals("", login.findViewById<EditText>(R.id.captchaInput).text.toString())

        login.submit(R.id.loginButton, "carol", "wrong-password")
        idleUntil { login.findViewById<TextView>(R.id.loginMessage).text.contains("用户名或密码错误") }
        assertFalse(AccountStore.isLoggedIn())
    }

    @Test
    fun forgotPasswordReachesTheServerAndUserCenterOpens() {
        val login = open()
        login.findViewById<View>(R.id.forgotPassword).performClick()
        val dialog = latestDialog()
        firstEditText(dialog.window!!.decorView)!!.setText("dave")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { login.findViewById<TextView>(R.id.loginMessage).text == app.getString(R.string.forgot_submitted) }
        // Filtering limits the check to this user's requests, which must number exactly one.
        assertEquals(listOf("dave"), central.forgotRequests.filter { it == "dave" })

        login.findViewById<View>(R.id.forgotPassword).performClick()
        latestDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is captured into opened
        // the first time it appears.
        idleUntil { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(central.base + "/uc", opened!!.dataString)
    }

    /**
     * Depth-first search for the first EditText, which reaches the dialog's input without knowing
     * its id.
     */
    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEditText(v.getChildAt(it)) }
        else -> null
    }
}
