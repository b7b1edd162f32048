/*
 * Runs the app's main screen: a server list, a connection status line, an account line, a rotating
 * banner card, and the button that starts or stops the VPN tunnel. A toggle tap goes through
 * onToggle, an optional server-side plan check, proceedToggle, and runProxyCheck, which probes the
 * server. It then asks for VPN consent if needed and finally reaches startVpnService, which sends
 * a START intent to ProxyVpnService. Shared state lives in the ServerStore, VpnState and
 * AccountStore singletons; the store and state listeners are added in onCreate and removed in
 * onDestroy. Background work runs in lifecycleScope: a 30-second plan watchdog, banner loading,
 * and subscription sync limited to once per five minutes unless forced.
 */
package com.welnonor.valink

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.VpnService
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

class MainActivity : AppCompatActivity() {

    private lateinit var adapter: ServerAdapter
    private lateinit var serverList: RecyclerView
    private lateinit var statusText: TextView
    private lateinit var accountStatusText: TextView
    private lateinit var toggleButton: MaterialButton
    private lateinit var welcomeView: View

    /**
     * Server waiting for the system VPN consent result; it is set just before the consent intent
     * is launched and read once in the launcher callback.
     */
    private var pendingStart: ServerStore.Server? = null
    /**
     * Id of the server whose latency test is running. While it is non-null, testServer ignores new
     * requests, and the adapter receives it so the row can show the test.
     */
    private var testingId: String? = null
    /**
     * Epoch millis when the last auto-sync started. Its starting value of 0 makes the first
     * non-forced call pass the five-minute gate.
     */
    private var lastAutoSync = 0L
    /**
     * Epoch millis of the last full banner rebuild, used by the ten-minute reuse check in
     * loadBannerContent.
     */
    private var bannerLoadedAt = 0L
    /**
     * Kept in a field so the same instance can be removed in onDestroy. runOnUiThread moves
     * renderStatus onto the main thread whichever thread calls the listener.
     */
    private val vpnStateListener: () -> Unit = { runOnUiThread { renderStatus() } }

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity is started.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The target is read and cleared before the result is checked, so a refused or
            // cancelled consent also drops the pending server.
            val target = pendingStart
            pendingStart = null
            if (it.resultCode == Activity.RESULT_OK && target != null) {
                startVpnService(target)
            } else {
                // A refusal, or a missing target, puts VpnState into error with the
                // permission-denied text, and the status line shows it through the listener.
                VpnState.update("error", getString(R.string.vpn_permission_denied))
                DiagLog.warn(getString(R.string.vpn_permission_denied))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        accountStatusText = findViewById(R.id.accountStatus)
        toggleButton = findViewById(R.id.toggleButton)
        welcomeView = findViewById(R.id.welcomeView)
        serverList = findViewById(R.id.serverList)
        serverList.layoutManager = LinearLayoutManager(this)
        // Switching servers is refused unless the tunnel is fully disconnected. Hiding a server
        // first stops the tunnel if that server is the active one.
        adapter = ServerAdapter(
            onSelect = {
                if (VpnState.snapshotState() != "disconnected") {
                    toast(getString(R.string.stop_before_switch))
                } else {
                    ServerStore.select(it.id); refreshList()
                }
            },
            onTest = { testServer(it) },
            onHide = {
                // 本地隐藏节点，可在账号页恢复
                if (VpnState.activeServerId == it.id) stopVpnService()
                ServerStore.setHidden(it.id, true)
                DiagLog.info("节点已隐藏（账号页可恢复）：${it.name}")
                refreshList()
            }
        )
        serverList.adapter = adapter

        findViewById<MaterialButton>(R.id.welcomeLoginButton)
            .setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        findViewById<TextView>(R.id.accountButton).setOnClickListener {
            // The account button opens the plans page for a logged-in user and the login page
            // otherwise.
            startActivity(Intent(this, if (AccountStore.isLoggedIn()) PlansActivity::class.java else LoginActivity::class.java))
        }
        findViewById<TextView>(R.id.langButton).setOnClickListener { showLanguageDialog() }
        findViewById<TextView>(R.id.themeButton).setOnClickListener { showThemeDialog() }
        toggleButton.setOnClickListener { onToggle() }

        // Both registrations are undone in onDestroy; without that, the singletons would keep
        // calling into a destroyed activity.
        ServerStore.listeners += ::onStoreChanged
        VpnState.addListener(vpnStateListener)
        setupBanners()
        autoSyncIfLoggedIn(force = false)
        // Started once per activity instance. lifecycleScope cancels it on destroy, which makes
        // isActive false and interrupts the pending delay.
        startPlanWatchdog()
    }

    // ===== 套餐看门狗：连接中每 30 秒复核服务端套餐，不可用则自动断开 =====
    private fun startPlanWatchdog() {
        lifecycleScope.launch {
            while (isActive) {
                delay(30_000L)
                // The check only runs while connected and logged in; continue goes back to the
                // delay, so the 30-second cadence holds either way.
                if (VpnState.snapshotState() != "connected" || !AccountStore.isLoggedIn()) continue
                // A null status, for example from a failed fetch, skips this round and leaves the
                // connection up.
                val status = withContext(Dispatchers.IO) { fetchStatus() } ?: continue
                // The status is cached before it is acted on, so the account page and the next
                // refreshAccount show the same result.
                AccountStore.saveStatus(status)
                if (!status.allowed) {
                    DiagLog.warn("套餐已不可用，主动断开连接：${status.reason}")
                    // A denied plan stops the tunnel first, then explains why in a dialog.
                    stopVpnService()
                    showPlanDeniedDialog(status.reason)
                } else {
                    accountStatusText.text = getString(
                        R.string.account_line, AccountStore.username(), AccountStore.statusText(this@MainActivity, status)
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshList()
        renderStatus()
        refreshAccount()
        loadBanners()
        // Called here and in onCreate, but the five-minute gate in autoSyncIfLoggedIn keeps a
        // quick create-then-resume pass to one sync.
        autoSyncIfLoggedIn(force = false)
    }

    // ===== 广告横幅：点击按 tag 中的链接跳转 =====
    private fun setupBanners() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
        // Clicks on the flipper itself open the link stored in its tag; a null or non-String tag
        // does nothing.
        flipper.setOnClickListener { v -> (v.tag as? String)?.let { openBannerLink(it) } }
    }

    private fun loadBanners() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
        val wrap = findViewById<View>(R.id.bannerView)
        // A new coroutine runs on every resume; the reuse check inside avoids downloading again
        // within ten minutes.
        lifecycleScope.launch { loadBannerContent(wrap, flipper) }
    }

    /** Download the banners into the caller-owned card. A failure or an empty set
     *  hides the whole card. Several banners rotate automatically. */
    private suspend fun loadBannerContent(container: View, flipper: ViewFlipper) {
        val banners = withContext(Dispatchers.IO) {
            // Any exception from banners() becomes null and then an empty list, so a network
            // failure hides the card just as an empty set does.
            runCatching { CentralApi(this@MainActivity).banners() }.getOrNull()
        } ?: emptyList()
        if (banners.isEmpty()) {
            container.isVisible = false
            return
        }
        // Already loaded recently and nothing new: reveal without re-downloading.
        if (flipper.childCount == banners.size &&
            System.currentTimeMillis() - bannerLoadedAt <= 600_000L) {
            container.isVisible = true
            return
        }
        // The timestamp is taken before the downloads, so the ten-minute window counts from the
        // start of the rebuild.
        bannerLoadedAt = System.currentTimeMillis()

        // Flipper children and dots are cleared together, so the rebuild does not add duplicates
        // of either.
        flipper.stopFlipping()
        flipper.removeAllViews()
        val dots = findViewById<LinearLayout>(R.id.bannerDots)
        dots.removeAllViews()
        val density = resources.displayMetrics.density
        var sized = false
        banners.forEachIndexed { index, banner ->
            val image = withContext(Dispatchers.IO) {
                runCatching { CentralApi(this@MainActivity).bannerImage(banner.id) }.getOrNull()
            } ?: return@forEachIndexed
            val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                ?: return@forEachIndexed
            if (!sized) {
                sized = true
                // The card takes the first image's aspect ratio, clamped to a band,
                // and every later image is shown in the same frame.
                val card = findViewById<MaterialCardView>(R.id.bannerCard)
                // With density 2.0 and widthPixels 1080, width is 1080 − 64 = 1016. A 1200×400
                // image gives 338, inside 192..360, and a 600×600 image gives 1016, which is
                // clamped to 360.
                val width = resources.displayMetrics.widthPixels - (32 * density).toInt()
                val height = (width.toFloat() * bitmap.height / bitmap.width).toInt()
                    .coerceIn((96 * density).toInt(), (180 * density).toInt())
                card.updateLayoutParams<ViewGroup.LayoutParams> { this.height = height }
                // Asks for a layout pass so the new card height takes effect.
                card.requestLayout()
            }
            // The label follows the app language, falling back to the device language.
            val lang = AppCompatDelegate.getApplicationLocales().get(0)?.language
                ?: resources.configuration.locales[0].language
            // Only the exact language code "en" selects titleEn; every other language, including
            // other English-region tags reduced to "en", follows this rule, and all the rest use
            // title.
            val label = if (lang == "en") banner.titleEn else banner.title
            flipper.addView(ImageView(this).apply {
                setImageBitmap(bitmap)
                // Fill the frame edge to edge; a mismatched aspect ratio is cropped.
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = label.ifBlank { getString(R.string.banner_cd) }
                // A blank link leaves the image inert on click.
                setOnClickListener { if (banner.link.isNotBlank()) openBannerLink(banner.link) }
                // Each image gets its own listener, and every listener drives the same flipper.
                setOnTouchListener(BannerSwipeListener(flipper))
            })
            dots.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams((6 * density).toInt(), (6 * density).toInt())
                    .apply { marginEnd = (5 * density).toInt() }
                setBackgroundResource(R.drawable.banner_dot)
                // The first dot starts fully opaque and the rest at 0.4.
                alpha = if (index == 0) 1f else 0.4f
            })
        }
        // Animations and auto-rotation are set only when there is more than one banner to flip
        // between.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.startFlipping()
        }
        container.isVisible = true
    }

    private fun openBannerLink(link: String) {
        // Links that match none of the cases are ignored. The startsWith check also accepts https
        // links.
        when {
            link == "app://plans" -> startActivity(Intent(this, PlansActivity::class.java))
            // runCatching turns a failure to start the activity into a toast instead of a crash.
            link == "app://topup" -> runCatching { startActivity(Intent(this, TopupActivity::class.java)) }
                .onFailure { toast(getString(R.string.topup_uc_missing)) }
            link.startsWith("http") -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
                .onFailure { toast(getString(R.string.no_browser)) }
        }
    }

    /**
     * One object acts both as the touch listener and as the gesture callback that its own detector
     * reports to.
     */
    private class BannerSwipeListener(private val flipper: ViewFlipper) :
        GestureDetector.SimpleOnGestureListener(), View.OnTouchListener {
        private val detector = GestureDetector(flipper.context, this)
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Every event is passed to the detector, so onFling can see the whole gesture.
            val handled = detector.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP) {
                // 手动翻页后重置自动翻页计时
                if (flipper.isFlipping) { flipper.stopFlipping(); flipper.startFlipping() }
                // Returning true on ACTION_UP keeps the view's own click handling from running;
                // this performClick call delivers the click instead.
                v.performClick()
            }
            return handled || event.action == MotionEvent.ACTION_UP
        }

        // fling：e1 起点、e2 终点，向左滑 e2.x < e1.x -> showNext，向右滑 showPrevious
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val deltaX = e2.x - e1.x
            val threshold = 80f
            // 80 is in raw pixels. A drag from x=300 to x=200 gives −100, which shows the next
            // banner, while a drag from x=300 to x=240 (−60) is ignored.
            if (abs(deltaX) <= threshold || flipper.childCount <= 1) return false
            if (deltaX < 0) flipper.showNext() else flipper.showPrevious()
            return true
        }
    }

    // ===== 切换网络提示 =====
    private fun showSwitchNetworkDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.switch_network_msg)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // ===== 购买套餐弹窗：跳转购买页 =====
    private fun showBuyPlanDialog(reason: String) {
        // A blank server reason falls back to the generic plan-unavailable text.
        val msg = reason.ifBlank { getString(R.string.plan_unavailable) }
        AlertDialog.Builder(this)
            .setTitle(R.string.buy_plan_title)
            .setMessage(msg)
            .setPositiveButton(R.string.buy_plan_go) { _, _ -> startActivity(Intent(this, PlansActivity::class.java)) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // 拒绝理由里包含“流量”时提示流量用尽；其它给购买套餐弹窗
    private fun showPlanDeniedDialog(reason: String) {
        val msg = reason.ifBlank { getString(R.string.plan_unavailable) }
        // Matching is plain substring search. "Monthly Traffic used up" matches through the
        // case-insensitive check, while a fallback text in another language matches only if it
        // contains one of these words.
        val isTrafficExhausted = msg.contains("流量") || msg.contains("traffic", true)
        if (!isTrafficExhausted) { showBuyPlanDialog(msg); return }
        AlertDialog.Builder(this)
            .setTitle(R.string.traffic_exhausted_title)
            .setMessage(R.string.traffic_exhausted_msg)
            .setPositiveButton(R.string.buy_plan_go) { _, _ -> startActivity(Intent(this, PlansActivity::class.java)) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // 检查当前套餐；返回非 null 表示被拒，值为拒绝理由
    private suspend fun planDenyReason(): String? {
        // Returns null both when logged out and when the fetch fails, so the caller treats both as
        // "not denied".
        if (!AccountStore.isLoggedIn()) return null
        val status = withContext(Dispatchers.IO) {
            runCatching { CentralApi(this@MainActivity).me(AccountStore.token()) }.getOrNull()
        } ?: return null
        // As a side effect, this caches the fresh status and updates the account line before
        // deciding.
        AccountStore.saveStatus(status)
        accountStatusText.text = getString(
            R.string.account_line, AccountStore.username(), AccountStore.statusText(this, status)
        )
        if (status.allowed) return null
        return status.reason.ifBlank { getString(R.string.plan_unavailable) }
    }

    private fun showLanguageDialog() {
        // codes and labels are parallel lists indexed by the dialog's which. The empty code means
        // "follow the system" and maps to an empty locale list.
        val codes = listOf("", "zh", "en", "ru", "tr", "vi", "fa", "id", "pt", "es")
        val labels = listOf(
            getString(R.string.lang_system),
            "中文", "English", "Русский", "Türkçe", "Tiếng Việt", "فارسی", "Indonesia", "Português", "Español"
        )
        val current = AppCompatDelegate.getApplicationLocales().get(0)?.language ?: ""
        // An app language outside the list gives −1 from indexOfFirst and is shown as the system
        // entry; for example, "de" selects index 0.
        val checked = codes.indexOfFirst { it == current }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.language_title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                dialog.dismiss()
                val tag = codes[which]
                // The app-wide locale is set through AppCompat, which applies it to the running
                // activities.
                AppCompatDelegate.setApplicationLocales(
                    if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag)
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // 外观模式：跟随系统 / 浅色 / 深色
    private fun showThemeDialog() {
        // keys and labels are built in the same order, so which indexes both.
        val keys = arrayOf(ThemePrefs.SYSTEM, ThemePrefs.LIGHT, ThemePrefs.DARK)
        val labels = keys.map { getString(ThemePrefs.labelRes(it)) }.toTypedArray()
        // A stored mode not among the three keys shows the system entry checked.
        val checked = keys.indexOf(ThemePrefs.mode(this)).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.theme_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                ThemePrefs.set(this, keys[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun refreshAccount() {
        updateAuthUi()
        if (!AccountStore.isLoggedIn()) {
            accountStatusText.text = getString(R.string.not_logged_in)
            return
        }
        // The cached status is shown at once, before any network call.
        accountStatusText.text = getString(
            R.string.account_line, AccountStore.username(), AccountStore.statusText(this, AccountStore.cachedStatus())
        )
        // 首页轻量刷新：仅当缓存超过 60 秒才联网
        val age = AccountStore.cachedStatusAgeMs()
        if (age > 60_000) {
            lifecycleScope.launch {
                // Runs on IO; the UI is only touched after returning to the main dispatcher.
                withContext(Dispatchers.IO) { refreshCachedStatus() }
                // The result is skipped if the activity is finishing by the time the refresh
                // returns.
                if (!isFinishing) {
                    accountStatusText.text = getString(
                        R.string.account_line, AccountStore.username(), AccountStore.statusText(this@MainActivity, AccountStore.cachedStatus())
                    )
                    refreshList()
                }
            }
        }
    }

    // 未登录只显示欢迎视图；登录后显示节点列表 + 账号信息 + 启动按钮
    private fun updateAuthUi() {
        val loggedIn = AccountStore.isLoggedIn()
        welcomeView.visibility = if (loggedIn) View.GONE else View.VISIBLE
        serverList.visibility = if (loggedIn) View.VISIBLE else View.GONE
        accountStatusText.visibility = if (loggedIn) View.VISIBLE else View.GONE
        toggleButton.visibility = if (loggedIn) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        ServerStore.listeners -= ::onStoreChanged
        VpnState.removeListener(vpnStateListener)
        super.onDestroy()
    }

    internal fun onStoreChanged() {
        // Store listeners may be called from any thread, so the list refresh is posted to the main
        // thread.
        runOnUiThread { refreshList() }
    }

    private fun refreshList() {
        // The whole list is re-submitted with the current selection, a latency lookup function and
        // the id under test.
        adapter.submit(ServerStore.servers, ServerStore.selectedId, ServerStore::latencyOf, testingId)
    }

    private fun renderStatus() {
        val state = VpnState.state
        // Any state other than the three named ones, including "disconnected", shows as not
        // connected.
        statusText.text = when (state) {
            "connected" -> getString(R.string.status_connected, VpnState.activeServerLabel)
            "connecting" -> VpnState.message ?: getString(R.string.status_connecting)
            "error" -> getString(R.string.status_error, VpnState.message ?: "")
            else -> getString(R.string.not_connected)
        }
        toggleButton.setText(if (state == "connected" || state == "connecting") R.string.stop_proxy else R.string.enable_proxy)
        // The button is disabled while connecting, so the probe and the VPN start cannot be
        // interrupted from here.
        toggleButton.isEnabled = state != "connecting"
    }

    private fun onToggle() {
        val state = VpnState.snapshotState()
        if (state == "connected" || state == "connecting") {
            stopVpnService()
            return
        }
        // Checks run in order: a server must be selected, then it must have a non-blank uuid, and
        // only then is the network used.
        val server = ServerStore.selected
        if (server == null) {
            toast(getString(R.string.select_server_first))
            return
        }
        if (server.uuid.isBlank()) {
            toast(getString(R.string.server_missing_uuid))
            return
        }

        // 已登录 → 联网复核套餐
        if (AccountStore.isLoggedIn()) {
            // If the status fetch fails, st is null and the connection still goes ahead; only an
            // explicit not-allowed status shows the buy dialog.
            // The button is off while the check runs, so a second tap starts no second check.
            toggleButton.isEnabled = false
            lifecycleScope.launch {
                val st = withContext(Dispatchers.IO) { fetchStatus() }
                // The button is re-enabled here; proceedToggle then sets "connecting", and
                // renderStatus disables it again.
                toggleButton.isEnabled = true
                accountStatusText.text = getString(
                    R.string.account_line, AccountStore.username(), AccountStore.statusText(this@MainActivity, st)
                )
                if (st != null && !st.allowed) {
                    showBuyPlanDialog(st.reason)
                } else {
                    proceedToggle(server)
                }
            }
        } else {
            proceedToggle(server)
        }
    }

    private fun proceedToggle(server: ServerStore.Server) {
        // The connecting state is set before the probe, so the status line shows the verifying
        // text and the button stays disabled during it.
        VpnState.update("connecting", getString(R.string.verifying))
        renderStatus()
        lifecycleScope.launch { runProxyCheck(server) }
    }

    private suspend fun runProxyCheck(server: ServerStore.Server) {
        // The probe runs on IO; the result carries authenticated, ok, message and fingerprint.
        val r = withContext(Dispatchers.IO) { server.probe() }
        DiagLog.info("启动前探测 ${server.endpoint}：${r.message}")
        if (r.authenticated) {
            if (!r.ok) {
                // 认证通过但探测未成功：按探测失败处理，并提示切换网络。
                DiagLog.error(getString(R.string.probe_failed) + r.message)
                VpnState.update("error", r.message)
                renderStatus()
                showSwitchNetworkDialog()
                return
            }
            // TOFU：节点尚未保存指纹时，写回探测到的指纹；已保存的指纹与探测结果不符时不连接。
            if (r.fingerprint.isNotEmpty() && r.fingerprint != server.fingerprint) {
                if (server.fingerprint.isNotEmpty()) {
                    val mismatch = "证书指纹与已保存的不一致"
                    DiagLog.error(getString(R.string.probe_failed) + mismatch)
                    VpnState.update("error", mismatch)
                    renderStatus()
                    showSwitchNetworkDialog()
                    return
                }
                ServerStore.upsert(server.copy(fingerprint = r.fingerprint))
            }
            // The server is read again from the store so the start intent carries the fingerprint
            // just written; if nothing is selected, the probed server is used.
            val selected = ServerStore.selected ?: server
            VpnState.update("connecting", getString(R.string.connecting_to, selected.displayName(getString(R.string.node_default))))
            renderStatus()
            // prepare returns null when consent is already granted; otherwise the consent screen
            // is shown and the start waits in pendingStart.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                pendingStart = selected
                vpnPermissionLauncher.launch(prepareIntent)
            } else {
                startVpnService(selected)
            }
        } else {
            DiagLog.error(getString(R.string.probe_failed) + r.message)
            // 先判断是否因套餐原因被拒，是则弹出专属对话框。
            val denyReason = planDenyReason()
            if (denyReason != null) {
                VpnState.update("error", denyReason)
                renderStatus()
                showPlanDeniedDialog(denyReason)
                return
            }
            VpnState.update("error", getString(R.string.auth_failed, r.message))
            renderStatus()
            // 已登录时静默重新同步一次。
            if (AccountStore.isLoggedIn()) {
                // force bypasses the five-minute gate, so the server list is re-fetched after an
                // auth failure.
                autoSyncIfLoggedIn(true)
            }
            showSwitchNetworkDialog()
        }
    }

    private fun startVpnService(server: ServerStore.Server) {
        LianLianApp.vpnFilesReady(this)
        CrashBridge.collect(this)
        // The service reads host, port, uuid, fingerprint and display name from these extra keys
        // under the START action.
        val intent = Intent(this, ProxyVpnService::class.java).apply {
            action = "com.welnonor.valink.action.START"
            putExtra("host", server.host)
            putExtra("port", server.port)
            putExtra("uuid", server.uuid)
            putExtra("fingerprint", server.fingerprint)
            putExtra("name", server.displayName(getString(R.string.node_default)))
        }
        // On Android 8 and later, a service started this way must call startForeground shortly
        // after, or the system stops it.
        startForegroundService(intent)
        DiagLog.info(getString(R.string.vpn_starting, server.endpoint))
    }

    private fun stopVpnService() {
        // Stopping is done by delivering an intent with the STOP action to the service.
        val intent = Intent(this, ProxyVpnService::class.java).apply {
            action = "com.welnonor.valink.action.STOP"
        }
        startService(intent)
    }

    private fun testServer(server: ServerStore.Server) {
        // Only one test runs at a time; taps on other rows are ignored until it ends.
        if (testingId != null) return
        testingId = server.id
        refreshList()

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { probe(server) }
            // Cleared before the refresh below, so the row leaves its testing display.
            testingId = null
            DiagLog.info("测试 ${server.endpoint}：${result.message}")
            // 成功：写回延迟，指纹变化时更新节点；失败且已登录则强制同步订阅
            if (result.ok) {
                // A successful result without a latency is stored as 0.
                ServerStore.setLatency(server.id, result.latencyMs?.toInt() ?: 0)
                if (result.fingerprint.isNotEmpty() && result.fingerprint != server.fingerprint) {
                    ServerStore.upsert(server.copy(fingerprint = result.fingerprint))
                }
            } else if (AccountStore.isLoggedIn()) {
                autoSyncIfLoggedIn(force = true)
            }
            refreshList()
            // For example, the message "OK" with latency 120 is shown as "OK · 120ms"; without a
            // latency, only the message appears.
            toast(result.message + (result.latencyMs?.let { " · ${it}ms" } ?: ""))
        }
    }

    // 已登录时自动同步订阅节点；5 分钟内不重复同步，force 除外
    private fun autoSyncIfLoggedIn(force: Boolean) {
        if (!AccountStore.isLoggedIn()) return
        val now = System.currentTimeMillis()
        // 300_000 ms is five minutes. If the last sync started at time t, a non-forced call at
        // t+200 s returns early and one at t+301 s runs.
        if (!force && now - lastAutoSync < 300_000L) return
        // The stamp is set when the sync starts, not when it succeeds, so a failed sync also holds
        // off non-forced syncs for five minutes.
        lastAutoSync = System.currentTimeMillis()
        lifecycleScope.launch {
            val synced = withContext(Dispatchers.IO) { countSubscriptions() }
            // A null or zero count neither logs nor refreshes the list.
            if (synced != null && synced > 0) {
                DiagLog.info("自动同步订阅：$synced 个节点")
                refreshList()
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
