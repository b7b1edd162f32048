/*
 * Tests the plans screen. It covers the plan listing, an unpaid checkout, a wallet shortfall, an
 * unpaid trial, subscription sync, restoring a hidden node, password change and logout. Each test
 * signs up a uniquely named account and waits until the plan list is filled and the wallet shows
 * $0.00 before acting.
 */
package com.welnonor.valink

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CentralStandIn

@RunWith(RobolectricTestRunner::class)
class PlansTest {
    private lateinit var central: CentralStandIn
    private lateinit var account: CentralStandIn.Account
    private lateinit var plans: PlansActivity

    @Before
    fun setUp() {
        central = freshStart()
        restartServerStore()
        // System.nanoTime keeps usernames distinct, so sign-up never collides with an account
        // created by an earlier test.
        account = signUp("plans-" + System.nanoTime())
        plans = Robolectric.buildActivity(PlansActivity::class.java).setup().get()
        // The zero balance is what makes the wallet payment in the shortfall test fall short.
        idleUntil { list().adapter!!.itemCount > 0 && plans.findViewById<TextView>(R.id.walletText).text.contains("$0.00") }
    }

    private fun list() = plans.findViewById<RecyclerView>(R.id.planList).apply {
        // The 3000-pixel height keeps every plan row bound, so findViewHolderForAdapterPosition
        // returns a holder for each index used.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 3000)
    }

    private fun row(index: Int) = list().findViewHolderForAdapterPosition(index)!!.itemView

    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        // The creating_order toast appears first, so the wait skips it to reach the toast that
        // carries the result.
        idleUntil { ShadowToast.getTextOfLatestToast()?.let { it != app.getString(R.string.creating_order) } == true }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun listsEnabledPlansAndCheckoutStaysUnpaid() {
        assertEquals(3, list().adapter!!.itemCount)
        assertEquals(app.getString(R.string.account_name, account.username), plans.findViewById<TextView>(R.id.accountUser).text)
        row(1).findViewById<View>(R.id.planBuy).performClick()
        latestDialog().ok()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val pay = shadowOf(app).nextStartedActivity.dataString!!
        // Checkout opens an external URL under /checkout/ ending in the method parameter;
        // confirming the next dialog before any payment yields pay_not_yet.
        assertTrue(pay, pay.startsWith(central.base + "/checkout/") && pay.endsWith("method=creem"))
        assertEquals(app.getString(R.string.pay_not_yet), toastAfter { latestDialog().ok() })
    }

    @Test
    fun walletShortfallAndUnpaidTrialAreReported() {
        // Plan 2 is ordered through the extension, bypassing the UI; with a zero wallet,
        // payWithWallet returns false and calls onInsufficient.
        val order = runBlocking { plans.createOrder(CentralApi(app).plans().first { it.id == 2L }) }!!
        var insufficient = false
        assertFalse(runBlocking { plans.payWithWallet(order.id, { insufficient = true }, {}) })
        assertTrue(insufficient)

        // Confirming the first row's purchase yields trial_failed.
        row(0).findViewById<View>(R.id.planBuy).performClick()
        assertEquals(app.getString(R.string.trial_failed), toastAfter { latestDialog().ok() })
    }

    @Test
    fun syncRestoreHiddenPasswordChangeAndLogout() {
        // Sync reports two nodes, and after restartServerStore both sub- nodes carry this
        // account's uuid.
        assertEquals(app.getString(R.string.synced, 2), toastAfter { plans.findViewById<View>(R.id.syncButton).performClick() })
        restartServerStore()
        assertEquals(listOf(account.uuid, account.uuid), ServerStore.servers.filter { it.id.startsWith("sub-") }.map { it.uuid })
        ServerStore.setHidden("sub-hk1", true)
        plans.findViewById<View>(R.id.hiddenButton).performClick()
        // Clicking the first entry of the hidden list restores sub-hk1, leaving no hidden nodes.
        latestDialog().listView.let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        assertTrue(ServerStore.hiddenServers().isEmpty())

        plans.findViewById<View>(R.id.passwordButton).performClick()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.oldPasswordInput)!!.setText("password1")
        dialog.findViewById<EditText>(R.id.newPasswordInput)!!.setText("password2")
        dialog.findViewById<EditText>(R.id.confirmPasswordInput)!!.setText("password2")
        assertEquals(app.getString(R.string.password_changed), toastAfter { dialog.ok() })
        // The password change reaches the central account record, not just a toast.
        assertEquals("password2", account.password)

        plans.findViewById<View>(R.id.logoutButton).performClick()
        latestDialog().ok()
        // Logout is confirmed through its dialog, clears the session and then opens LoginActivity.
        idleUntil { !AccountStore.isLoggedIn() }
        assertEquals(LoginActivity::class.java.name, shadowOf(plans).nextStartedActivity.component!!.className)
    }
}
