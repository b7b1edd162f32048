package com.welnonor.valink

import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopupTest {

    @Test
    fun eachChannelCreatesATopupThatStaysUnpaid() {
        val central = freshStart()
        signUp("topup-" + System.nanoTime())
        val topup = Robolectric.buildActivity(TopupActivity::class.java).setup().get()
        val channels = topup.findViewById<RadioGroup>(R.id.channelGroup)
        idleUntil { channels.childCount == 5 && topup.findViewById<TextView>(R.id.balanceText).text == "$0.00" }
        // Selects the button whose tag is the channel name. first throws if none matches, failing
        // the test.
        fun create(channel: String) {
            (0 until channels.childCount).map { channels.getChildAt(it) as RadioButton }.first { it.tag == channel }.isChecked = true
            topup.findViewById<View>(R.id.topupButton).performClick()
        }

        create("usdt")
        idleUntil { latestDialog().findViewById<TextView>(R.id.usdtAmount)!!.text.toString() == "10.00" }
        val usdt = latestDialog()
        assertTrue(usdt.findViewById<TextView>(R.id.usdtAddress)!!.text.startsWith("stand-in-wallet-"))
        usdt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Requiring a dialog other than the USDT one keeps the old dialog's text from passing the
        // check.
        idleUntil { latestDialog() != usdt && latestDialog().message() == app.getString(R.string.topup_not_paid) }

        create("wechat")
        idleUntil { latestDialog().isShowing && latestDialog().message().contains(central.base + "/checkout/topup/") }

        create("alipay")
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity
        assertEquals(InAppBrowserActivity::class.java.name, page.component!!.className)
        // The browser is built from the started intent. Its first content view must be a WebView
        // that loaded the "url" extra.
        val browser = Robolectric.buildActivity(InAppBrowserActivity::class.java, page).setup().get()
        val web = browser.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(page.getStringExtra("url"), shadowOf(web).lastLoadedUrl)

        topup.findViewById<View>(R.id.payHelpLink).performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(central.base + "/uc/payments.html", shadowOf(app).nextStartedActivity.dataString)
    }
}
