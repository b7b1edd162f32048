/*
 * Shows the signed-in account's status, wallet balance and list of enabled plans, and lets the
 * user buy a plan by hosted checkout, by wallet payment or by claiming a free trial. refreshAll
 * fetches the account status and plans off the main thread, saves the status to lastStatus and
 * AccountStore, fills PlanAdapter, and then starts a separate wallet load. A shared busy flag
 * blocks a second order while one is being created or paid. waitingOrderId remembers an order sent
 * to an external checkout page, so each onResume can quietly check whether it was paid. Every
 * successful purchase refreshes the screen and re-syncs servers. The screen also offers logout,
 * password change and restoring hidden nodes.
 */
package com.welnonor.valink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlansActivity : AppCompatActivity() {
  private lateinit var statusText: TextView
  private lateinit var userText: TextView
  private lateinit var walletText: TextView
  private lateinit var planAdapter: PlanAdapter
  /**
   * Latest status fetched by this activity. It stays null until fetchPlans succeeds, so
   * renderStatus and the password dialog fall back to AccountStore.cachedStatus().
   */
  private var lastStatus: CentralApi.UserStatus? = null
  /**
   * Set only after a checkout pay_url has been opened. It is cleared when the order is seen as
   * paid or when the user cancels the return dialog, and each onResume checks it while it is set.
   */
  private var waitingOrderId: Long? = null
  private var checkoutDialog: AlertDialog? = null
  /**
   * Balance in cents. It is only replaced when the wallet response says the wallet is available or
   * unavailable, so an unknown response leaves the last value in place.
   */
  private var walletBalanceCents: Long? = null
  /**
   * Three states: null means unknown or the fetch failed, false means this account has no usable
   * wallet, and true means walletBalanceCents holds the balance.
   */
  private var walletAvailable: Boolean? = null
  /**
   * Last plan sent to wallet payment. It is kept so the insufficient-funds retry dialog can offer
   * direct checkout for the same plan.
   */
  private var buyingPlan: CentralApi.Plan? = null
  /**
   * Read and written only in click handlers and lifecycleScope coroutines, which run on the main
   * thread, so it needs no synchronization.
   */
  private var busy = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Must come before any AccountStore read, including the isLoggedIn check below.
    AccountStore.init(this)
    setContentView(R.layout.activity_plans)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    toolbar.setNavigationOnClickListener { finish() }

    statusText = findViewById(R.id.accountStatus)
    userText = findViewById(R.id.accountUser)
    walletText = findViewById(R.id.walletText)
    findViewById<MaterialButton>(R.id.topupButton).setOnClickListener { openTopup() }

    val plans = findViewById<RecyclerView>(R.id.planList)
    plans.layoutManager = LinearLayoutManager(this)
    planAdapter = PlanAdapter(::buy)
    plans.adapter = planAdapter

    findViewById<MaterialButton>(R.id.syncButton).setOnClickListener { syncServers() }
    findViewById<MaterialButton>(R.id.logoutButton).setOnClickListener { logout() }
    findViewById<MaterialButton>(R.id.hiddenButton).setOnClickListener { showHiddenDialog() }
    findViewById<MaterialButton>(R.id.passwordButton).setOnClickListener { showChangePasswordDialog() }

    // The views are wired before this check, so the lateinit fields are set even on this early
    // exit. Returning here skips the network refresh for a logged-out user.
    if (!AccountStore.isLoggedIn()) {
      startActivity(Intent(this, LoginActivity::class.java))
      finish()
      return
    }
    renderStatus()
    refreshAll()
  }

  override fun onResume() {
    super.onResume()
    renderStatus()
    refreshAll()
    // onResume also runs on return from the browser checkout or TopupActivity. Here manual is
    // false, so an unpaid order produces no "not yet" toast.
    waitingOrderId?.let { checkCheckoutPaid(it, manual = false) }
  }

  /** 协程内拉套餐 + 账号状态(刷新缓存)；失败返回空列表。 */
  private suspend fun fetchPlans(): List<CentralApi.Plan> {
    // Both calls share one runCatching, so a failure in me() also drops the plan list. The status
    // is saved before plans() runs, so it survives a plans failure. lastStatus is written on the
    // IO dispatcher, and refreshAll reads it only after withContext returns.
    val result = runCatching {
      val api = CentralApi(this)
      val status = api.me(AccountStore.token())
      AccountStore.saveStatus(status)
      lastStatus = status
      api.plans().filter { it.enabled }
    }
    result.exceptionOrNull()?.let {
      DiagLog.error(getString(R.string.load_plans_failed) + it.message)
    }
    // On failure an empty list is returned, so submit clears the list on screen instead of keeping
    // the old plans.
    return result.getOrNull() ?: emptyList()
  }

  private fun renderStatus() {
    val status = lastStatus ?: AccountStore.cachedStatus()
    userText.text = getString(R.string.account_name, AccountStore.username())
    statusText.text = AccountStore.statusText(this, status)
  }

  private fun refreshAll() {
    lifecycleScope.launch {
      val plans = withContext(Dispatchers.IO) { fetchPlans() }
      val status = lastStatus
      // When the status is unknown, both trialUsed and hasActivePlan default to false, which
      // leaves the trial button enabled.
      planAdapter.submit(plans, status?.trialUsed ?: false, status?.allowed ?: false)
      renderStatus()
      // loadWalletStatus launches its own coroutine, so the wallet load is not awaited here.
      loadWalletStatus()
    }
  }

  private fun loadWalletStatus() {
    lifecycleScope.launch {
      val json = withContext(Dispatchers.IO) { fetchWallet() }
      // A null response or one without an "available" key marks the wallet as unknown, and
      // renderWallet then shows the ellipsis label.
      if (json == null || !json.has("available")) {
        walletAvailable = null
      } else {
        walletAvailable = json.optBoolean("available", false)
        // For example, {"available":true,"balance_cents":1250} stores 1250, which renderWallet
        // shows as "$12.50". When available is false, the balance is cleared to null.
        walletBalanceCents = if (walletAvailable == true) json.optLong("balance_cents", 0L) else null
      }
      renderWallet()
    }
  }

  private fun renderWallet() {
    val balanceCents = walletBalanceCents
    walletText.text = when {
      walletAvailable == true && balanceCents != null -> getString(
        R.string.wallet_balance_label,
        String.format("$%.2f", balanceCents / 100.0)
      )
      walletAvailable == false -> getString(R.string.wallet_balance_none)
      else -> getString(R.string.wallet_balance_label, "…")
    }
  }

  private fun buy(plan: CentralApi.Plan) {
    // Taps are ignored while an order is in flight. Trial plans go to a confirmation dialog, and
    // all other plans go to the payment method choice.
    if (busy) return
    if (plan.isTrial) {
      confirmTrial(plan)
      return
    }
    showPayMethodDialog(plan)
  }

  private fun showPayMethodDialog(plan: CentralApi.Plan) {
    // The USD price wins when it is positive. Otherwise the CNY priceCents is used; for example,
    // priceUsdCents 0 and priceCents 1990 give "¥19.90".
    val price = if (plan.priceUsdCents > 0) String.format("$%.2f", plan.priceUsdCents / 100.0)
    else String.format("¥%.2f", plan.priceCents / 100.0)
    val pad = dp(16)
    val layout = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(pad, dp(4), pad, 0)
    }
    TextView(this).apply {
      text = getString(R.string.pay_direct_hint)
      textSize = 13f
    }.let { layout.addView(it) }
    val group = RadioGroup(this)
    val rbCreem = RadioButton(this).apply { text = getString(R.string.pay_creem) }
    val rbPaypal = RadioButton(this).apply { text = getString(R.string.pay_paypal) }
    // The label shows the balance when it is known. The option is disabled only when the wallet is
    // known to be absent or the known balance is below the USD price. An unknown balance leaves it
    // enabled, and buyWithWallet checks again.
    val rbWallet = RadioButton(this).apply {
      text = walletBalanceCents?.let {
        val balance = String.format("$%.2f", it / 100.0)
        getString(R.string.pay_wallet_option, balance)
      } ?: getString(R.string.wallet_balance_label, "—")
      isEnabled = walletAvailable != false && (walletBalanceCents?.let { it >= plan.priceUsdCents } ?: true)
    }
    group.addView(rbCreem)
    group.addView(rbPaypal)
    group.addView(rbWallet)
    // Creem is preselected, so the subscribe box starts visible. The listener hides and unchecks
    // it for the other methods, so subscribe is true only for Creem.
    rbCreem.isChecked = true
    layout.addView(group)
    val subscribeBox = CheckBox(this).apply {
      text = getString(R.string.pay_subscribe)
    }
    layout.addView(subscribeBox)
    group.setOnCheckedChangeListener { _, id ->
      subscribeBox.visibility = if (id == rbCreem.id) View.VISIBLE else View.GONE
      if (id != rbCreem.id) subscribeBox.isChecked = false
    }
    AlertDialog.Builder(this)
      .setTitle(getString(R.string.pay_choose_method) + " · " + planDisplayName(plan, this) + " " + price)
      .setView(layout)
      .setPositiveButton(R.string.confirm) { _, _ ->
        when {
          rbCreem.isChecked -> createOrderAndCheckout(plan, "creem", subscribeBox.isChecked)
          rbPaypal.isChecked -> createOrderAndCheckout(plan, "paypal", false)
          else -> buyWithWallet(plan)
        }
      }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  /**
   * Converts dp to pixels and truncates the result; for example, 16 at density 2.75 gives 44.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  /**
   * Creates an order and, unless it comes back already paid, asks for a pay_url on the chosen
   * channel and opens it in a browser.
   */
  private fun createOrderAndCheckout(plan: CentralApi.Plan, channel: String, subscribe: Boolean) {
    if (busy) return
    busy = true
    toast(getString(R.string.creating_order))
    lifecycleScope.launch {
      val order = withContext(Dispatchers.IO) { createOrder(plan) }
      if (order == null) {
        busy = false
        toast(getString(R.string.order_failed))
        return@launch
      }
      if (order.status == "paid") {
        busy = false
        toast(getString(R.string.plan_active))
        refreshAll()
        syncServers()
        return@launch
      }
      // The error callback writes errMsg on the IO dispatcher. It is read only after withContext
      // returns and is shown when no pay_url comes back.
      var errMsg = ""
      val result = withContext(Dispatchers.IO) {
        checkout(order, channel, subscribe) { errMsg = it }
      }
      // busy is cleared before the browser opens, so it is not held while the user pays outside
      // the app.
      busy = false
      val payUrl = result?.optString("pay_url").orEmpty()
      if (payUrl.isBlank()) {
        toast(errMsg.ifBlank { getString(R.string.pay_failed) })
        return@launch
      }
      // Set before the browser starts, so the onResume that follows the return from checkout
      // checks this order.
      waitingOrderId = order.id
      // If no activity can open the URL, the failure is swallowed and the return dialog still
      // appears, so the user can still check payment manually.
      runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))) }
      promptCheckoutReturn(order.id, subscribe)
    }
  }

  private fun promptCheckoutReturn(orderId: Long, subscribe: Boolean) {
    val msg = getString(R.string.pay_checkout_opened) + if (subscribe) "\n" + getString(R.string.pay_subscribe) else ""
    // The dialog is kept in checkoutDialog so that checkCheckoutPaid can dismiss it when it
    // detects payment on its own.
    checkoutDialog = AlertDialog.Builder(this)
      .setTitle(R.string.buy_wallet_title)
      .setMessage(msg)
      .setPositiveButton(R.string.pay_check_paid) { _, _ -> checkCheckoutPaid(orderId, manual = true) }
      .setNegativeButton(R.string.cancel) { _, _ -> waitingOrderId = null }
      .show()
  }

  private fun checkCheckoutPaid(orderId: Long, manual: Boolean) {
    lifecycleScope.launch {
      val status = withContext(Dispatchers.IO) { fetchCheckoutStatus(orderId) }
      // The response is expected to have the shape {"order":{"status":...}}. A missing or failed
      // response counts as not paid.
      val state = status?.optJSONObject("order")?.optString("status")
      if (state == "paid") {
        waitingOrderId = null
        checkoutDialog?.dismiss()
        checkoutDialog = null
        toast(getString(R.string.paid_applied))
        refreshAll()
        syncServers()
      } else if (manual) {
        toast(getString(R.string.pay_not_yet))
      }
    }
  }

  /**
   * The plan is stored first so that a later insufficient-funds result can offer Creem checkout
   * for it.
   */
  private fun buyWithWallet(plan: CentralApi.Plan) {
    buyingPlan = plan
    if (walletAvailable == false) {
      promptUnifiedLogin()
      return
    }
    val balanceCents = walletBalanceCents
    // The local check runs only when the balance is known and the USD price is positive; for
    // example, a balance of 500 against a price of 999 opens the top-up prompt. Otherwise the
    // server's insufficient callback in payByWallet decides.
    if (balanceCents != null && plan.priceUsdCents > 0 && balanceCents < plan.priceUsdCents) {
      promptInsufficient(plan)
      return
    }
    confirmAndBuy(plan)
  }

  private fun confirmTrial(plan: CentralApi.Plan) {
    val duration = durationLabel(plan, this)
    // Builds a summary of duration and traffic; for example, 120 minutes plus a traffic limit
    // gives the hours label, " · ", then the formatted bytes. If neither is set, the summary is
    // empty.
    val traffic = buildString {
      if (duration.isNotEmpty()) append(duration)
      if (plan.trafficBytes > 0) {
        if (isNotEmpty()) append(" · ")
        append(AccountStore.formatBytes(plan.trafficBytes))
      }
    }
    AlertDialog.Builder(this)
      .setTitle(R.string.trial_title)
      .setMessage(getString(R.string.trial_confirm, planDisplayName(plan, this), traffic))
      .setPositiveButton(R.string.trial_claim_button) { _, _ -> claimTrial(plan) }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private fun claimTrial(plan: CentralApi.Plan) {
    if (busy) return
    busy = true
    toast(getString(R.string.creating_order))
    lifecycleScope.launch {
      // trialOrder returns the failure, so an ApiError message from the server can be shown to the user.
      val result = withContext(Dispatchers.IO) { trialOrder(plan) }
      busy = false
      val order = result.getOrNull()
      // Only a returned order with status "paid" counts as a started trial. Any other outcome
      // still refreshes, so the trial button reflects the server state.
      if (order != null && order.status == "paid") {
        toast(getString(R.string.trial_started))
        refreshAll()
        syncServers()
      } else {
        val err = result.exceptionOrNull()
        // Only ApiError messages are shown to the user. Other exceptions fall back to the generic
        // trial failure text.
        val msg = (err as? CentralApi.ApiError)?.message?.takeIf { it.isNotBlank() }
        toast(msg ?: getString(R.string.trial_failed))
        refreshAll()
      }
    }
  }

  private fun promptUnifiedLogin() {
    // LoginActivity is started without finishing this screen, so on return onResume reloads the
    // wallet.
    AlertDialog.Builder(this)
      .setTitle(R.string.buy_wallet_title)
      .setMessage(R.string.wallet_uc_required)
      .setPositiveButton(R.string.go_uc_login) { _, _ ->
        startActivity(Intent(this, LoginActivity::class.java))
      }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private fun promptInsufficient(plan: CentralApi.Plan) {
    // Compares the USD price with the known balance, or a dash when the balance is unknown.
    val balance = walletBalanceCents?.let { String.format("$%.2f", it / 100.0) } ?: "—"
    val price = String.format("$%.2f", plan.priceUsdCents / 100.0)
    AlertDialog.Builder(this)
      .setTitle(R.string.wallet_insufficient_title)
      .setMessage(getString(R.string.wallet_need_more, price, balance))
      .setPositiveButton(R.string.wallet_go_topup_inapp) { _, _ -> openTopup() }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private fun confirmAndBuy(plan: CentralApi.Plan) {
    val price = if (plan.priceUsdCents > 0) String.format("$%.2f", plan.priceUsdCents / 100.0)
    else String.format("¥%.2f", plan.priceCents / 100.0)
    // The balance line is left out entirely when the balance is unknown.
    val balanceLine = walletBalanceCents?.let {
      "\n" + getString(R.string.wallet_balance_label, String.format("$%.2f", it / 100.0))
    }.orEmpty()
    AlertDialog.Builder(this)
      .setTitle(R.string.buy_wallet_title)
      .setMessage(getString(R.string.buy_wallet_confirm, price, planDisplayName(plan, this)) + balanceLine)
      .setPositiveButton(R.string.confirm) { _, _ -> createOrderAndPay(plan) }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private fun createOrderAndPay(plan: CentralApi.Plan) {
    if (busy) return
    busy = true
    toast(getString(R.string.creating_order))
    lifecycleScope.launch {
      val order = withContext(Dispatchers.IO) { createOrder(plan) }
      // Held through the wallet payment below; payByWallet clears it once the payment answers.
      if (order == null) {
        busy = false
        toast(getString(R.string.order_failed))
        return@launch
      }
      // The server already reports the order as paid, so no wallet charge is attempted.
      if (order.status == "paid") {
        busy = false
        toast(getString(R.string.plan_active))
        refreshAll()
        syncServers()
        return@launch
      }
      payByWallet(order.id)
    }
  }

  private fun payByWallet(orderId: Long) {
    lifecycleScope.launch {
      var insufficient = false
      var errMsg: String? = null
      // The two callbacks set local flags on the IO dispatcher. The outcome is then chosen in
      // order: success first, then insufficient funds leading to the retry dialog, and otherwise a
      // failure toast with any error text appended.
      val success = withContext(Dispatchers.IO) {
        payWithWallet(orderId, { insufficient = true }, { errMsg = it })
      }
      busy = false
      if (success) {
        toast(getString(R.string.paid_applied))
        refreshAll()
        syncServers()
      } else if (insufficient) {
        promptInsufficientRetry()
      } else {
        toast(getString(R.string.pay_failed) + (errMsg ?: ""))
      }
    }
  }

  private fun promptInsufficientRetry() {
    // buyingPlan is captured when the dialog opens. The neutral button falls back to Creem
    // checkout without a subscription and does nothing if no plan was recorded.
    val plan = buyingPlan
    AlertDialog.Builder(this)
      .setTitle(R.string.wallet_insufficient_title)
      .setMessage(R.string.wallet_insufficient)
      .setPositiveButton(R.string.wallet_go_topup_inapp) { _, _ -> openTopup() }
      .setNeutralButton(R.string.pay_direct_creem) { _, _ ->
        if (plan != null) createOrderAndCheckout(plan, "creem", false)
      }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private fun openTopup() {
    // A failure to start TopupActivity is swallowed.
    runCatching { startActivity(Intent(this, TopupActivity::class.java)) }
  }

  private fun syncServers() {
    lifecycleScope.launch {
      // A null count means the sync failed. A toast is shown in both cases.
      val count = withContext(Dispatchers.IO) { syncedCount() }
      toast(count?.let { getString(R.string.synced, it) } ?: getString(R.string.sync_failed))
    }
  }

  private fun showHiddenDialog() {
    val hidden = ServerStore.hiddenServers()
    if (hidden.isEmpty()) {
      Toast.makeText(this, getString(R.string.no_hidden_nodes), Toast.LENGTH_SHORT).show()
      return
    }
    // The names are built from a snapshot taken when the dialog opens. Choosing an item closes the
    // dialog, so each opening restores exactly one node.
    val names = hidden.map { it.displayName(getString(R.string.node_default)) }.toTypedArray()
    AlertDialog.Builder(this)
      .setTitle(R.string.hidden_nodes)
      .setItems(names) { _, which ->
        ServerStore.setHidden(hidden[which].id, false)
        Toast.makeText(this, getString(R.string.node_restored, names[which]), Toast.LENGTH_SHORT).show()
      }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private fun showChangePasswordDialog() {
    val status = lastStatus ?: AccountStore.cachedStatus()
    // Accounts with ucManaged set only get an informational dialog with no password inputs.
    if (status?.ucManaged == true) {
      AlertDialog.Builder(this)
        .setTitle(R.string.change_password)
        .setMessage(R.string.password_uc_only)
        .setPositiveButton(R.string.confirm, null)
        .show()
      return
    }
    val view = layoutInflater.inflate(R.layout.dialog_password, null)
    val oldInput = view.findViewById<EditText>(R.id.oldPasswordInput)
    val newInput = view.findViewById<EditText>(R.id.newPasswordInput)
    val confirmInput = view.findViewById<EditText>(R.id.confirmPasswordInput)
    AlertDialog.Builder(this)
      .setTitle(R.string.change_password)
      .setView(view)
      .setPositiveButton(R.string.confirm) { _, _ ->
        val oldPwd = oldInput.text.toString()
        val newPwd = newInput.text.toString()
        // Only local checks happen here: the new password needs at least 6 characters and must
        // match the confirmation. Returning from the button lambda still closes the dialog, so the
        // typed input is lost.
        if (newPwd.length < 6) {
          toast(getString(R.string.password_too_short))
          return@setPositiveButton
        }
        if (newPwd != confirmInput.text.toString()) {
          toast(getString(R.string.password_mismatch))
          return@setPositiveButton
        }
        lifecycleScope.launch { changePassword(oldPwd, newPwd) }
      }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private suspend fun changePassword(oldPwd: String, newPwd: String) {
    // A null error means success. Otherwise the exception message is inserted into the failure
    // text.
    val error = withContext(Dispatchers.IO) { tryChangePassword(oldPwd, newPwd) }
    if (error == null) toast(getString(R.string.password_changed))
    else toast(getString(R.string.password_change_failed, error.message ?: ""))
  }

  private fun logout() {
    AlertDialog.Builder(this)
      .setTitle(R.string.logout_action)
      .setMessage(R.string.logout_confirm)
      .setPositiveButton(R.string.logout_action) { _, _ ->
        AccountStore.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
      }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  private fun toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
  }

  /**
   * Replaces its whole list on each submit and rebinds every row. The trialUsed and hasActivePlan
   * flags apply to all trial rows.
   */
  private class PlanAdapter(
    private val onBuy: (CentralApi.Plan) -> Unit
  ) : RecyclerView.Adapter<PlanAdapter.Holder>() {
    private var items: List<CentralApi.Plan> = emptyList()
    private var trialUsed = false
    private var hasActivePlan = false

    fun submit(plans: List<CentralApi.Plan>, trialUsed: Boolean, hasActivePlan: Boolean) {
      items = plans
      this.trialUsed = trialUsed
      this.hasActivePlan = hasActivePlan
      notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plan, parent, false)
      return Holder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
      val plan = items[position]
      val context = holder.itemView.context
      holder.name.text = planDisplayName(plan, context)
      // Joins duration, daily traffic and total traffic with " · ", skipping any that are zero or
      // empty; for example, 30 days with daily traffic set and no total gives two parts.
      holder.desc.text = buildString {
        val duration = durationLabel(plan, context)
        if (duration.isNotEmpty()) append(duration)
        if (plan.dailyTrafficBytes > 0) {
          if (isNotEmpty()) append(" · ")
          append(context.getString(R.string.plan_daily, AccountStore.formatBytes(plan.dailyTrafficBytes)))
        }
        if (plan.trafficBytes > 0) {
          if (isNotEmpty()) append(" · ")
          append(AccountStore.formatBytes(plan.trafficBytes))
        }
      }
      // Trial plans always show the free label whatever their price. Otherwise USD is preferred,
      // then CNY, and a plan with neither price is shown as free.
      holder.price.text = when {
        plan.isTrial -> context.getString(R.string.free_label)
        plan.priceUsdCents > 0 -> String.format("$%.2f", plan.priceUsdCents / 100.0)
        plan.priceCents > 0 -> String.format("¥%.2f", plan.priceCents / 100.0)
        else -> context.getString(R.string.free_label)
      }
      // A trial is blocked when it was already used or the account already has access. The label
      // says "claimed" only in the first case, so a trial blocked by an active plan keeps its
      // claim text but is disabled.
      val trialBlocked = plan.isTrial && (trialUsed || hasActivePlan)
      holder.buy.text = when {
        plan.isTrial && trialUsed -> context.getString(R.string.trial_claimed)
        plan.isTrial -> context.getString(R.string.trial_claim_button)
        else -> context.getString(R.string.buy_action)
      }
      holder.buy.isEnabled = !trialBlocked
      // The click handler checks the same flag captured at bind time before calling onBuy.
      holder.buy.setOnClickListener { if (!trialBlocked) onBuy(plan) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
      val name: TextView = view.findViewById(R.id.planName)
      val desc: TextView = view.findViewById(R.id.planDesc)
      val price: TextView = view.findViewById(R.id.planPrice)
      val buy: MaterialButton = view.findViewById(R.id.planBuy)
    }
  }

  companion object {
    fun planDisplayName(plan: CentralApi.Plan, context: Context): String {
      // The app-level locale override is used when one is set. Otherwise the system
      // configuration's first locale is used.
      val lang = AppCompatDelegate.getApplicationLocales()[0]?.language
        ?: context.resources.configuration.locales[0].language
      // Any language other than "zh" uses nameEn, unless nameEn is blank.
      return if (lang != "zh" && plan.nameEn.isNotBlank()) plan.nameEn else plan.name
    }

    /**
     * Days take priority. Minutes are shown as hours only for whole multiples of 60, so 180 gives
     * 3 hours, 90 gives 90 minutes, and zero or negative values give an empty string.
     */
    fun durationLabel(plan: CentralApi.Plan, context: Context): String = when {
      plan.durationDays > 0 -> context.getString(R.string.plan_days, plan.durationDays)
      plan.durationMinutes >= 60 && plan.durationMinutes % 60 == 0 ->
        context.getString(R.string.plan_hours, plan.durationMinutes / 60)
      plan.durationMinutes > 0 -> context.getString(R.string.plan_minutes, plan.durationMinutes)
      else -> ""
    }
  }
}
