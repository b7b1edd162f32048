/*
 * Exercises the main screen and the VPN service under Robolectric, with TunDevice replacing
 * VpnService.Builder.establish so the service receives a real descriptor. The tests cover welcome
 * banners, latency checks against plan state and certificate pins, connect and disconnect, the
 * plan-lapse watchdog, refresh of a stale account cache, and the language and theme dialogs.
 * openSynced is the usual entry point.
 */
package com.welnonor.valink

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.CentralStandIn

/** The device part Robolectric lacks: a TUN interface, here a plain file descriptor. */
@Implements(VpnService.Builder::class)
class TunDevice {
    /**
     * A fresh temporary file opened read-write backs each call, so establish never returns null
     * here and openTun gets a usable descriptor.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunDevice::class])
class MainTest {
    private lateinit var central: CentralStandIn

    @Before
    fun setUp() { central = freshStart() }

    private fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Signs up, opens the main screen and waits for the subscription sync to fill the node list. */
    private fun openSynced(name: String): Pair<CentralStandIn.Account, MainActivity> {
        val account = signUp(name)
        val main = openMain()
        // Matching the uuid as well as the id ensures the list reflects this account rather than a
        // leftover node.
        idleUntil { ServerStore.servers.any { it.id == "sub-local" && it.uuid == account.uuid } }
        return account to main
    }

    private fun MainActivity.menu(serverId: String, item: Int) {
        val list = findViewById<RecyclerView>(R.id.serverList)
        // RecyclerView binds no view holders until it is measured and laid out, so the list gets a
        // fixed 1080 by 1920 size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // This assumes the adapter position equals the node's index in ServerStore.servers.
        val row = list.findViewHolderForAdapterPosition(ServerStore.servers.indexOfFirst { it.id == serverId })!!.itemView
        row.findViewById<View>(R.id.serverMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The click listener is invoked directly with the chosen item, without rendering the
        // popup.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    private fun toastAfter(action: () -> Unit): String {
        // Reset first so a toast from an earlier step is not mistaken for the result of this
        // action.
        ShadowToast.reset()
        action()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun launcherShowsWelcomeAndBannersThatOpenTheirLinks() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
        val main = openMain()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.welcomeView).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.toggleButton).visibility)
        val flipper = main.findViewById<ViewFlipper>(R.id.bannerFlipper)
        idleUntil { flipper.childCount == 3 }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bannerView).visibility)
        flipper.getChildAt(0).performClick()
        assertEquals(PlansActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        flipper.getChildAt(2).performClick()
        assertEquals(central.base + "/uc/help.html", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun latencyTestIsRefusedUnpaidAndMeasuredOncePaid() {
        val (account, main) = openSynced("erin")
        assertEquals("服务器拒绝连接，请确认套餐是否有效", toastAfter { main.menu("sub-local", R.id.action_test) })
        // Moving expiresAt one day ahead, in Unix seconds, makes the account count as paid for the
        // next check.
        account.expiresAt = System.currentTimeMillis() / 1000 + 86_400
        val ok = toastAfter { main.menu("sub-local", R.id.action_test) }
        assertTrue(ok, ok.startsWith("连接正常 · "))
        assertNotNull(ServerStore.latencyOf("sub-local"))

        // Without a pin the certificate is checked as the system does; this self-signed one fails,
        // and the forced sync then brings the subscription's pin back.
        val local = ServerStore.servers.first { it.id == "sub-local" }
        ServerStore.upsert(local.copy(fingerprint = ""))
        assertEquals("TLS 握手失败，端口可能不是本协议", toastAfter { main.menu("sub-local", R.id.action_test) })
        idleUntil { ServerStore.servers.first { it.id == "sub-local" }.fingerprint == local.fingerprint }
        ServerStore.upsert(local.copy(fingerprint = "00".repeat(32)))
        assertEquals("服务器证书指纹不匹配，连接可能被劫持", toastAfter { main.menu("sub-local", R.id.action_test) })
    }

    @Test
    fun connectRunsTheCoreAndToggleOrHidingTheActiveNodeStopsIt() {
        val (account, main) = openSynced("frank")
        account.expiresAt = System.currentTimeMillis() / 1000 + 86_400
        ServerStore.select("sub-local")
        main.findViewById<View>(R.id.toggleButton).performClick()
        var consent: Intent? = null
        // The toggle first asks for VPN consent; answering the captured intent with RESULT_OK
        // leads the activity to start the service with the START action.
        idleUntil { shadowOf(main).nextStartedActivityForResult?.intent?.also { consent = it } != null }
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, Intent())
        val start = shadowOf(app).nextStartedService
        assertEquals("com.welnonor.valink.action.START", start.action)

        // The service is driven by hand with the captured start intent, and TunDevice lets the
        // core obtain its interface.
        val service = Robolectric.buildService(ProxyVpnService::class.java, start).create().startCommand(0, 1)
        assertEquals(VpnState.message, "connected", VpnState.state)
        assertEquals("sub-local", VpnState.activeServerId)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // This line shows that core output reached DiagLog with the CORE prefix through the log
        // client.
        assertTrue(DiagLog.dump().contains("CORE  inbound/tun[tun-in]: started"))
        val status = main.findViewById<TextView>(R.id.statusText)
        idleUntil { status.text.toString() == app.getString(R.string.status_connected, "本机节点") }

        main.findViewById<View>(R.id.toggleButton).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals("com.welnonor.valink.action.STOP", stop.action)
        // Delivering the stop intent to the same instance runs the ACTION_STOP branch, which
        // reports disconnected.
        service.withIntent(stop).startCommand(0, 2)
        idleUntil { status.text.toString() == app.getString(R.string.not_connected) }

        // Restarting makes sub-local active again, so hiding it must send a stop command.
        service.withIntent(start).startCommand(0, 3)
        main.menu("sub-local", R.id.action_hide)
        assertEquals("com.welnonor.valink.action.STOP", shadowOf(app).nextStartedService.action)
        assertTrue(ServerStore.hiddenServers().any { it.id == "sub-local" })
    }

    @Test
    fun unpaidConnectOffersAPlanAndTheWatchdogDisconnectsALapsedPlan() {
        val (_, main) = openSynced("gina")
        main.findViewById<View>(R.id.toggleButton).performClick()
        // runCatching absorbs the failure while no dialog exists yet.
        idleUntil { runCatching { latestDialog().message() }.getOrNull() == "未开通套餐" }

        // The node is marked connected by hand, and the main looper then advances 30 seconds so
        // the watchdog can notice the unpaid plan and send STOP.
        VpnState.update("connected", null, "sub-local", "本机节点")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // peekNextStartedService leaves the intent queued, unlike nextStartedService.
        idleUntil { shadowOf(app).peekNextStartedService()?.action == "com.welnonor.valink.action.STOP" }
    }

    @Test
    fun aStaleAccountCacheIsRefreshedFromTheServer() {
        signUp("hank")
        // A timestamp of 1 ms after the epoch makes the cache age enormous, so opening the screen
        // must refresh it; commit writes synchronously before the activity starts.
        app.getSharedPreferences("lianlian_account", 0).edit().putLong("status_cached_at", 1L).commit()
        val main = openMain()
        // An age under one minute shows that the cache was rewritten during the refresh.
        idleUntil { AccountStore.cachedStatusAgeMs() < 60_000 }
        val line = main.findViewById<TextView>(R.id.accountStatus)
        idleUntil { line.text.toString() == app.getString(R.string.account_line, "hank", AccountStore.statusText(app, AccountStore.cachedStatus())) }
    }

    @Test
    fun languageAndThemeDialogsApplyTheChoice() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        main.findViewById<View>(R.id.langButton).performClick()
        // Picks the third entry of the list dialog, which the assertion below expects to select
        // English.
        latestDialog().listView.let { it.performItemClick(it.adapter.getView(2, null, it), 2, 2) }
        assertEquals("en", AppCompatDelegate.getApplicationLocales().get(0)?.language)
        main.findViewById<View>(R.id.themeButton).performClick()
        latestDialog().listView.let { it.performItemClick(it.adapter.getView(2, null, it), 2, 2) }
        assertEquals("dark", ThemePrefs.mode(app))

        // The screen made anew for the new choice; the old one no longer follows the VPN state.
        val oldStatus = main.findViewById<TextView>(R.id.statusText)
        val shown = oldStatus.text.toString()
        screen.recreate()
        // The error update and idle give a still-registered observer the chance to change the old
        // text; an unchanged text shows none did.
        VpnState.update("error", "x")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, oldStatus.text.toString())
    }
}
