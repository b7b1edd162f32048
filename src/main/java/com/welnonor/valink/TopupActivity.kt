/*
 * Runs a wallet top-up screen: the user picks an amount in cents, either from presets or as a
 * typed dollar value, picks a payment channel, and places an order through CentralApi. On create
 * it loads the balance and fetches channel switches. Those switches filter the brand icon rows and
 * rebuild the channel radio list. A successful order stores its number in pendingOrderNo and goes
 * to a per-channel payment step: the USDT dialog, a copyable link, an in-app page or the system
 * browser. Later, refreshPending asks whether that order is paid; it runs from onResume or from
 * the USDT dialog's refresh button.
 */
package com.welnonor.valink

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class TopupActivity : AppCompatActivity() {
    // 选中的充值金额（分）；默认 10 美元。点任一预设或输自定义金额会更新它 + 高亮对应按钮 / 清空输入框。
    private var selectedCents: Long = 1000L
    /**
     * Each channel key paired with its RadioButton, in display order. It stays empty until
     * applyChannelSwitches succeeds, so checkedChannel returns null and createTopup refuses to
     * order until then.
     */
    private var channelRows: List<Pair<String, RadioButton>> = emptyList()
    /**
     * Set while an order request is in flight so repeated taps on the top-up button are ignored.
     * It is cleared as soon as the request returns, whether it succeeded or not.
     */
    private var busy = false
    /**
     * Order number of the last created order; empty means there is nothing to check, which makes
     * onResume and refreshPending skip the query. It is cleared only once a refresh reports
     * "paid".
     */
    private var pendingOrderNo = ""
    /**
     * Open USDT dialog, kept so a paid refresh can close it; its dismiss listener resets this to
     * null.
     */
    private var usdtDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before the network calls started below read AccountStore.token().
        AccountStore.init(this)
        setContentView(R.layout.activity_topup)
        findViewById<View>(R.id.payHelpLink).setOnClickListener { openPayMethodsHelp() }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Leaving through the toolbar always reports RESULT_OK, whether or not a payment went
        // through.
        toolbar.setNavigationOnClickListener { finishWithResult() }
        val toggleButtons = listOf(
            R.id.amt5 to 500L, R.id.amt10 to 1000L,
            R.id.amt20 to 2000L, R.id.amt50 to 5000L,
        )
        // 预设按钮：选中 + 高亮；同时清空自定义输入框。
        toggleButtons.forEach { (id, cents) ->
            findViewById<MaterialButton>(id).setOnClickListener {
                selectedCents = cents
                // Clearing the field fires afterTextChanged with empty text, which does not parse
                // and returns early, so the preset amount just stored is kept.
                findViewById<TextInputEditText>(R.id.amountInput).setText("")
                // Checks only the clicked preset and unchecks the other three.
                toggleButtons.forEach { (otherId, _) -> findViewById<MaterialButton>(otherId).isChecked = otherId == id }
            }
        }
        // 自定义金额：输入美元（支持小数，四舍五入到分）。输入有效金额时取消任一预设的高亮。
        findViewById<TextInputEditText>(R.id.amountInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text leaves selectedCents unchanged, so the last valid
                // amount still applies.
                val usd = s?.toString()?.toDoubleOrNull() ?: return
                if (usd <= 0) return
                // Dollars become cents by rounding: typing 2.999 gives about 299.9, which rounds
                // to 300 cents.
                selectedCents = Math.round(usd * 100)
                toggleButtons.forEach { (otherId, _) -> findViewById<MaterialButton>(otherId).isChecked = false }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Restyles the rows whenever the group's checked button changes, including checks made
        // from code.
        findViewById<RadioGroup>(R.id.channelGroup).setOnCheckedChangeListener { _, _ -> styleChannels() }
        findViewById<MaterialButton>(R.id.topupButton).setOnClickListener { createTopup() }
        // 默认选中 $10 预设。
        findViewById<MaterialButton>(R.id.amt10).isChecked = true
        // buildBrandIcons first runs with no switches and shows every icon; applyChannelSwitches
        // redraws the icons once the switches arrive.
        loadBalance()
        buildBrandIcons()
        applyChannelSwitches()
    }

    // 支付品牌图标行：每行最多 5 个图标。
    private fun buildBrandIcons(switches: Map<String, Boolean>? = null) {
        val row = findViewById<LinearLayout>(R.id.payBrands)
        row.removeAllViews()
        // 银行卡类图标始终显示；其余品牌图标只在对应通道开着时显示。
        val cardIcons = listOf("bankcard", "amex", "visa", "mastercard", "jcb", "unionpay")
        // Keys are icon names, each mapped to the switch keys that control it; for example, the
        // alipay icon depends on both "alipay" and "creem".
        val channelIcons = linkedMapOf(
            "alipay" to listOf("alipay", "creem"),
            "usdt" to listOf("usdt"),
            "wechatpay" to listOf("wechat"),
            "paypal" to listOf("paypal"),
        )
        // Example: switches {alipay:false, creem:true, usdt:false} keep alipay and drop usdt.
        // Missing keys count as on, so wechatpay and paypal stay. That makes nine icons, laid out
        // as rows of five and four.
        val icons = cardIcons + channelIcons.filter { switches.on(it.value) }.keys
        // Converts dp to pixels with the screen density, truncating: at density 2.75, 30 dp
        // becomes 82 px.
        fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
        icons.chunked(5).forEach { rowIcons ->
            val rowLl = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(3), 0, 0)
            }
            rowIcons.forEach { key ->
                val iv = ImageView(this)
                // The drawable is looked up by name, so every key needs a matching ic_pay_
                // resource.
                val resId = iv.resources.getIdentifier("ic_pay_$key", "drawable", packageName)
                iv.setImageResource(resId)
                iv.contentDescription = getString(R.string.pay_methods_help)
                iv.layoutParams = LinearLayout.LayoutParams(dp(30), dp(30)).apply { rightMargin = dp(10) }
                rowLl.addView(iv)
            }
            row.addView(rowLl)
        }
    }

    // 某一品牌图标下，任一子通道未被明确关闭就显示（如 alipay↔creem）。switches 为空=未取到开关，默认全显。
    private fun Map<String, Boolean>?.on(keys: List<String>) = this == null || keys.any { this[it] != false }
    // 单个通道的展示名；未知通道直接显示键名。
    private fun channelLabel(key: String) = when (key) {
        "alipay" -> getString(R.string.pay_alipay)
        "paypal" -> getString(R.string.pay_paypal)
        "wechat" -> getString(R.string.pay_wechat)
        "usdt" -> getString(R.string.pay_usdt)
        "creem" -> getString(R.string.pay_creem)
        else -> key
    }

    private fun styleChannels() {
        // Only the checked row gets bold text and the primary colour, and the others are reset, so
        // this must run after every selection change.
        channelRows.forEach { (_, button) ->
            val checked = button.isChecked
            button.typeface = if (checked) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            button.setTextColor(getColor(if (checked) R.color.text_primary else R.color.text_secondary))
        }
    }

    // 拉取各支付通道开关，据此过滤品牌图标（buildBrandIcons）并渲染可用支付方式。
    private fun applyChannelSwitches() {
        lifecycleScope.launch {
            val sw = withContext(Dispatchers.IO) {
                // Any failure yields null and the coroutine returns: channelRows stays empty and
                // the icons built in onCreate stay as they are.
                runCatching { CentralApi(this@TopupActivity).walletChannels() }.getOrNull()
            } ?: return@launch
            // A switch counts as off unless its value reads as true.
            val enabled = sw.keys().asSequence().associateWith { sw.optBoolean(it, false) }
            val row = findViewById<RadioGroup>(R.id.channelGroup)
            buildBrandIcons(enabled)
            // 优先支付方式置顶：creem, alipay, wechat, paypal, usdt，其余已开启的按原序追后
            val priority = listOf("creem", "alipay", "wechat", "paypal", "usdt")
            // Example: {usdt:true, alipay:true, extra:true, creem:false} gives [alipay, usdt,
            // extra]. Enabled priority keys come first in priority order, then the other enabled
            // keys in map order.
            val ordered = priority.filter { enabled[it] == true } + enabled.filter { it.value && it.key !in priority }.keys
            // Must be read before removeAllViews, while channelRows still holds the old buttons.
            val previous = checkedChannel()  // 重建前记住已选通道
            row.removeAllViews()
            channelRows = ordered.map { key ->
                val b = RadioButton(this@TopupActivity).apply {
                    tag = key
                    // 显示本地化的通道名，而非内部键名。
                    text = channelLabel(key)
                    setTextColor(getColor(R.color.text_secondary))
                    textSize = 15f
                    // Adds 10 raw pixels, not dp, above and below.
                    setPadding(paddingLeft, paddingTop + 10, paddingRight, paddingBottom + 10)
                }
                row.addView(b)
                key to b
            }
            channelRows.forEach { (_, b) -> b.setOnClickListener { if (!b.isChecked) b.isChecked = true } }
            // 恢复之前的选择；没有则优先 creem，再退到第一项
            (channelRows.firstOrNull { it.first == previous }?.second
                ?: channelRows.firstOrNull { it.first == "creem" }?.second
                ?: channelRows.firstOrNull()?.second)?.isChecked = true
            // Also called directly so the rows are styled even when no button ended up checked.
            styleChannels()
            // With no enabled channel the order button is disabled and a notice is shown; nothing
            // in this screen re-enables it.
            if (channelRows.isEmpty()) {
                findViewById<MaterialButton>(R.id.topupButton).isEnabled = false
                hint(getString(R.string.topup_none_available))
            }
        }
    }

    private fun checkedChannel(): String? = channelRows.firstOrNull { it.second.isChecked }?.first

    // 回到本页时若有待支付订单，自动查一次到账。
    override fun onResume() {
        super.onResume()
        // Coming back from the browser or the in-app page therefore checks the order once.
        if (pendingOrderNo.isNotEmpty()) refreshPending()
    }

    private fun loadBalance() {
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) {
                runCatching {
                    val resp = CentralApi(this@TopupActivity).walletBalance(AccountStore.token())
                    // A response not marked available is treated like a failed call.
                    if (resp.optBoolean("available", false)) resp else null
                }.getOrNull()
            }
            // Example: balance_cents 1234 shows "$12.34". A failed or unavailable response gives
            // -1 and shows the topup_uc_missing text. An available response lacking the key gives
            // 0 from optLong, which shows "$0.00".
            val balanceCents = data?.optLong("balance_cents") ?: -1
            findViewById<TextView>(R.id.balanceText).text =
                if (balanceCents >= 0) "$" + String.format("%.2f", balanceCents / 100.0)
                else getString(R.string.topup_uc_missing)
        }
    }

    private fun createTopup() {
        if (busy) return
        // With no checked channel, because none has loaded yet or none is enabled, this stops with
        // a toast.
        val channel = checkedChannel() ?: run { toast(getString(R.string.pay_no_channel)); return }
        // 最低 $1.00
        if (selectedCents < 100) { toast(getString(R.string.topup_min_amount)); return }
        busy = true
        toast(getString(R.string.creating_order))
        lifecycleScope.launch {
            var failMsg = ""
            val resp = withContext(Dispatchers.IO) {
                runCatching { CentralApi(this@TopupActivity).walletTopup(AccountStore.token(), selectedCents, channel) }
                    .onFailure { failMsg = it.message ?: ""; DiagLog.error("充值下单失败：$failMsg") }
                    .getOrNull()
            }
            busy = false
            val orderNo = resp?.optString("order_no").orEmpty()
            // A response without order_no counts as a failure even if the call itself succeeded.
            if (resp == null || orderNo.isEmpty()) { toast(getString(R.string.order_failed) + failMsg); return@launch }
            // Stored before the channel step so that returning to the screen or pressing refresh
            // checks this order.
            pendingOrderNo = orderNo
            when (channel) {
                "usdt" -> showUsdtDialog(resp)
                // 微信：展示支付链接（没有则用二维码内容）供复制
                "wechat" -> showLinkDialog(getString(R.string.pay_wechat),
                    getString(R.string.topup_wechat_instruction), resp.optString("pay_url").ifEmpty { resp.optString("qr_code") })
                "alipay" -> {
                    // Alipay opens pay_url in InAppBrowserActivity; without one, the qr_code
                    // content is shown in a copyable dialog.
                    val payUrl = resp.optString("pay_url")
                    if (payUrl.isNotEmpty()) {
                        // 在 App 内打开支付页；pendingOrderNo 保留，回到本页时 onResume 会查到账
                        val opened = runCatching {
                            startActivity(Intent(this@TopupActivity, InAppBrowserActivity::class.java).putExtra("url", payUrl))
                        }.isSuccess
                        if (!opened) toast(getString(R.string.no_browser))
                        hint(getString(R.string.topup_open_hint))
                    } else {
                        showLinkDialog(getString(R.string.pay_alipay), getString(R.string.topup_alipay_link_instruction), resp.optString("qr_code"))
                    }
                }
                // 其余通道（如 creem / paypal）：用系统浏览器打开 pay_url。
                else -> {
                    // Other channels open pay_url externally. An empty pay_url only shows the
                    // pay_no_channel toast, although the order exists and pendingOrderNo is
                    // already set.
                    val payUrl = resp.optString("pay_url")
                    if (payUrl.isNotEmpty()) {
                        // 打不开浏览器时 toast 提示一声
                        val opened = runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))) }.isSuccess
                        if (!opened) toast(getString(R.string.no_browser))
                        hint(getString(R.string.topup_open_hint))
                    } else toast(getString(R.string.pay_no_channel))
                }
            }
        }
    }

    /** 支付方式说明页：用 UC 的 issuer 拼 /payments.html（取不到则用默认地址） */
    private fun openPayMethodsHelp() {
        // The issuer lookup is a network call, so it runs on a background thread, and only
        // startActivity returns to the UI thread.
        Thread {
            val fallback = "https://usercenter.example/payments.html"
            val url = runCatching {
                // Trailing slashes are trimmed so the join adds exactly one. A blank issuer, or
                // any failure, uses the fallback.
                val issuer = CentralApi(this).ucStatus().optString("issuer").trimEnd('/')
                if (issuer.isNotEmpty()) "$issuer/payments.html" else fallback
            }.getOrDefault(fallback)
            runOnUiThread {
                val opened = runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess
                if (!opened) toast(getString(R.string.no_browser))
            }
        }.start()
    }

    /** 码/链接类通道的对话框：显示说明和链接，可复制链接；链接为空时提示无可用通道。 */
    private fun showLinkDialog(channelLabel: String, instruction: String, link: String) {
        // An empty link produces only a toast and no dialog.
        if (link.isEmpty()) { toast(getString(R.string.pay_no_channel)); return }
        AlertDialog.Builder(this)
            .setTitle(channelLabel)
            .setMessage(instruction + "\n\n" + link)
            .setPositiveButton(R.string.topup_copy_link) { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("link", link))
                toast(getString(R.string.topup_copied))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showUsdtDialog(resp: JSONObject) {
        // A missing pay_params gives an empty object, so the address and amount show as empty
        // strings.
        val params = resp.optJSONObject("pay_params") ?: JSONObject()
        val address = params.optString("address")
        val amount = params.optString("amount")
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_usdt_info, null)
        view.findViewById<TextView>(R.id.usdtAddress).text = address
        view.findViewById<TextView>(R.id.usdtAmount).text = amount
        view.findViewById<MaterialButton>(R.id.copyAddress).setOnClickListener { copyText(address) }
        view.findViewById<MaterialButton>(R.id.copyAmount).setOnClickListener { copyText(amount) }
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.topup_usdt_title)
            .setView(view)
            .setPositiveButton(R.string.topup_refresh, null)  // 设为 null：下面 show() 后再接管，避免点刷新自动关窗
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The positive button exists only after show(), so its listener is replaced afterwards;
        // this keeps the dialog open when refresh is tapped.
        dlg.show()
        // 点刷新不关弹窗：到账就关+提示已到账；没到账就弹"未到账"提示，点确定后弹窗继续开着。
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener { refreshPending() }
        dlg.setOnDismissListener { usdtDialog = null }
        usdtDialog = dlg
    }

    // 查询订单到账：显示进度弹窗。到账→刷新余额、关等待弹窗并提示；没到账→弹提示。
    private var refreshBusy = false
    private fun refreshPending() {
        // Skipped with no pending order or while a check is running, so repeated refresh taps, or
        // onResume during a check, do not stack progress dialogs.
        if (pendingOrderNo.isEmpty() || refreshBusy) return
        refreshBusy = true
        val progress = AlertDialog.Builder(this)
            .setTitle(R.string.topup_refresh)
            .setMessage(R.string.topup_checking)
            .setCancelable(false)
            .create()
        // Not cancelable, so it stays up until the query returns.
        progress.show()
        lifecycleScope.launch {
            val paid = withContext(Dispatchers.IO) {
                runCatching {
                    CentralApi(this@TopupActivity).walletTopupRefresh(AccountStore.token(), pendingOrderNo)
                        .optString("status") == "paid"
                }.getOrDefault(false)
            }
            // Dismiss is wrapped so a failure there cannot skip resetting refreshBusy.
            runCatching { progress.dismiss() }
            refreshBusy = false
            if (paid) {
                // Clearing the order number stops further automatic checks from onResume.
                pendingOrderNo = ""
                loadBalance()
                setResult(RESULT_OK)  // 返回时通知上一页已充值
                // Closing the dialog fires its dismiss listener, which nulls usdtDialog.
                usdtDialog?.dismiss()  // 到账了充值完成，关掉等待弹窗
                AlertDialog.Builder(this@TopupActivity)
                    .setTitle(R.string.topup_paid_title)
                    .setMessage(R.string.topup_paid_notice)
                    .setPositiveButton(R.string.confirm, null)
                    .show()
            } else {
                AlertDialog.Builder(this@TopupActivity)
                    .setTitle(R.string.topup_not_paid_title)
                    .setMessage(R.string.topup_not_paid)
                    .setPositiveButton(R.string.confirm, null)
                    .show()
            }
        }
    }

    private fun copyText(text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("usdt", text))
        toast(getString(R.string.copied))
    }

    /**
     * Shows the hint view, which may have been hidden, with the given text.
     */
    private fun hint(text: String) { findViewById<TextView>(R.id.topupHint).apply { setText(text); visibility = View.VISIBLE } }
    private fun finishWithResult() { setResult(RESULT_OK); finish() }
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
