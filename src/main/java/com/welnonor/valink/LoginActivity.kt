/*
 * Signs a user in or registers them against a central service, stores the result through
 * AccountStore, and then leaves this screen. onCreate wires the views, restores the saved checkbox
 * and credential state, and fetches a captcha at once. refreshCaptcha sets captchaId and
 * captchaRequired, and submit reads both through captchaBlocked before sending any request.
 * Network calls run on the IO dispatcher inside lifecycleScope, and the view updates follow once
 * withContext returns. The busy and captchaBusy flags stop a second login or captcha fetch from
 * starting while one is already running.
 */
package com.welnonor.valink

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录 / 注册。成功后把 token / share_key / 用户名 / 状态写入 [AccountStore]，
 * 并返回主页面。
 *
 * 中心若启用图形验证码，会先获取一张验证码，
 * 用户输入答案后随登录/注册一并提交。
 * 中心未启用验证码时（接口返回 404 或 required 为 false），免验证码登录。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var userInput: EditText
    private lateinit var passInput: EditText
    private lateinit var captchaInput: EditText
    private lateinit var captchaImage: ImageView
    private lateinit var captchaPlaceholder: TextView
    private lateinit var captchaProgress: ProgressBar
    private lateinit var captchaHint: TextView
    private lateinit var message: TextView
    private lateinit var rememberBox: CheckBox
    private lateinit var autoLoginBox: CheckBox
    private lateinit var loginButton: MaterialButton
    private lateinit var registerButton: MaterialButton

    /** 当前待校验的验证码 id;为空表示未获取到。 */
    private var captchaId: String = ""
    /** 中心是否要求验证码;未启用时登录可不带验证码。 */
    private var captchaRequired = true
    /**
     * Set by submit once the local checks pass and cleared when the request returns; while it is
     * true, further taps on login or register are ignored.
     */
    private var busy = false
    /**
     * Guards refreshCaptcha so repeated taps on the image or hint do not launch parallel fetches;
     * it is cleared when a fetch ends, whether it succeeded or failed.
     */
    private var captchaBusy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AccountStore is initialised before any of its getters below are read.
        AccountStore.init(this)
        setContentView(R.layout.activity_login)

        userInput = findViewById(R.id.usernameInput)
        passInput = findViewById(R.id.passwordInput)
        captchaInput = findViewById(R.id.captchaInput)
        captchaImage = findViewById(R.id.captchaImage)
        captchaPlaceholder = findViewById(R.id.captchaPlaceholder)
        captchaProgress = findViewById(R.id.captchaProgress)
        captchaHint = findViewById(R.id.captchaHint)
        message = findViewById(R.id.loginMessage)
        rememberBox = findViewById(R.id.rememberBox)
        autoLoginBox = findViewById(R.id.autoLoginBox)
        loginButton = findViewById(R.id.loginButton)
        registerButton = findViewById(R.id.registerButton)

        // 复选框联动：勾选"自动登录"隐含勾选"保存用户名与密码"；
        // 取消"保存用户名与密码"同时取消并禁用自动登录。
        val rememberSaved = AccountStore.rememberAccount()
        val autoSaved = AccountStore.autoLogin()
        rememberBox.isChecked = rememberSaved
        // Auto-login shows as checked only when both saved flags are true, so remember=false with
        // auto=true comes up unchecked and disabled.
        autoLoginBox.isChecked = autoSaved && rememberSaved
        autoLoginBox.isEnabled = rememberSaved
        if (rememberSaved) {
            // Saved credentials are prefilled only when remembering was on.
            userInput.setText(AccountStore.savedUsername())
            passInput.setText(AccountStore.savedPassword())
        }
        rememberBox.setOnCheckedChangeListener { _, on ->
            autoLoginBox.isEnabled = on
            if (!on) autoLoginBox.isChecked = false
        }
        autoLoginBox.setOnCheckedChangeListener { _, on ->
            if (on && !rememberBox.isChecked) rememberBox.isChecked = true
        }

        loginButton.setOnClickListener { submit(register = false) }
        registerButton.setOnClickListener { submit(register = true) }
        findViewById<TextView>(R.id.forgotPassword).setOnClickListener { showForgotPassword() }

        // 点击验证码区域刷新；同时清空老答案避免误用过期验证码。
        val refreshListener = View.OnClickListener {
            captchaInput.setText("")
            refreshCaptcha()
        }
        captchaImage.setOnClickListener(refreshListener)
        captchaHint.setOnClickListener(refreshListener)

        // 首次进入立即拉一张验证码；图片还未到之前，登录/注册按钮仍可点（提交时再判断）。
        refreshCaptcha()
    }

    // —— 验证码 ————————————————————————————————————————

    /**
     * 异步拉取新验证码；404（中心未启用）按"未启用"处理,不阻塞登录。
     * 取到后替换图片;失败时提示用户点击刷新。
     */
    private fun refreshCaptcha() {
        if (captchaBusy) return
        captchaBusy = true
        // Clearing the id first means a submit during the fetch is blocked by captchaBlocked while
        // captchaRequired is true; captchaRequired keeps its previous value until the response
        // decides it.
        captchaId = ""
        captchaHint.visibility = View.VISIBLE
        captchaProgress.visibility = View.VISIBLE
        captchaImage.setImageDrawable(null)
        captchaPlaceholder.visibility = View.VISIBLE
        captchaPlaceholder.text = getString(R.string.captcha_loading)
        captchaHint.text = getString(R.string.captcha_refresh)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any exception from the call into a failed Result instead of
                // letting it escape the coroutine.
                runCatching { CentralApi(this@LoginActivity).captcha() }
            }
            // The flag is cleared before any branch, so every outcome allows another refresh.
            captchaBusy = false
            captchaProgress.visibility = View.GONE
            val c = result.getOrNull()
            if (c == null) {
                val err = result.exceptionOrNull()
                // Only an ApiError with status 404 counts as "not enabled"; any other failure
                // leaves captchaRequired unchanged, so a server that required a captcha before
                // still blocks submit.
                if (err is CentralApi.ApiError && err.status == 404) {
                    // 服务端未启用验证码（旧版本中心）——按"免验证码"处理。
                    captchaRequired = false
                    captchaPlaceholder.text = getString(R.string.captcha_not_enabled)
                    captchaHint.text = getString(R.string.captcha_disabled)
                    DiagLog.warn("服务端未提供 /api/v1/captcha（旧版本中心），登录暂不需要验证码")
                    return@launch
                }
                // 网络异常或其他错误——保留"加载失败,点击刷新"的状态。
                DiagLog.warn("验证码获取失败：${err?.message}")
                captchaPlaceholder.text = getString(R.string.captcha_retry)
                captchaHint.text = getString(R.string.captcha_load_failed)
                return@launch
            }
            // With required false, captchaId stays empty, which captchaBlocked ignores because
            // captchaRequired is now false.
            if (!c.required) {
                captchaRequired = false
                captchaPlaceholder.text = getString(R.string.captcha_not_enabled)
                captchaHint.text = getString(R.string.captcha_disabled)
                return@launch
            }
            val bitmap = decodeImage(c.imageBase64)
            if (bitmap != null) {
                captchaRequired = true
                // The id is stored only after the image decodes, so a captcha the user cannot see
                // is never submitted; on decode failure the id stays empty and submit is blocked.
                captchaId = c.id
                captchaPlaceholder.visibility = View.GONE
                captchaImage.setImageBitmap(bitmap)
                captchaHint.visibility = View.VISIBLE
                captchaHint.text = getString(R.string.captcha_refresh)
            } else {
                captchaRequired = true
                captchaPlaceholder.text = getString(R.string.captcha_retry)
                captchaHint.text = getString(R.string.captcha_load_failed)
                // Only the first 32 characters of the payload are logged.
                DiagLog.warn("验证码图片解码失败：${c.imageBase64.take(32)}…")
            }
        }
    }

    /** 提交前检查验证码是否就位；未就位时给出友好提示并触发重新获取,返回 true 表示应中断登录。 */
    private fun captchaBlocked(): Boolean {
        // The checks run in order: not required passes; no id shows the load-failure text, starts
        // a new fetch and blocks; an empty trimmed answer, such as "  ", blocks without fetching
        // again.
        if (!captchaRequired) return false
        if (captchaId.isEmpty()) {
            message.text = getString(R.string.captcha_load_failed)
            // refreshCaptcha returns at once if a fetch is already running, so repeated submits do
            // not stack fetches.
            refreshCaptcha() // 顺手帮用户重新拉一次
            return true
        }
        if (captchaInput.text.toString().trim().isEmpty()) {
            message.text = getString(R.string.captcha_required)
            return true
        }
        return false
    }

    /** 解码 `data:image/...;base64,XXX` 为 bitmap;失败返回 null。 */
    private fun decodeImage(dataUri: String): Bitmap? = runCatching {
        // The whole string is the fallback for substringAfter, so a bare base64 payload is decoded
        // as is; "data:image/png;base64,XYZ" yields "XYZ". Base64.decode throws on malformed input
        // and BitmapFactory returns null for bytes it cannot decode, and both cases end as null.
        val bytes = Base64.decode(dataUri.substringAfter("base64,", dataUri), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    /** 验证码校验失败时重置输入并刷新验证码,让用户再来一次。 */
    private fun onCaptchaRejected(message: String) {
        // The parameter shadows the field, so this.message is needed to reach the TextView.
        this.message.text = message
        captchaInput.setText("")
        refreshCaptcha()
    }

    /**
     * The second operand of || tests the text alone, so the result is true whenever the message
     * contains 验证码, whatever the exception type or status; a null message counts as empty and
     * gives false.
     */
    private fun isCaptchaError(e: Throwable): Boolean =
        e is CentralApi.ApiError && e.status == 400 && (e.message ?: "").contains("验证码") ||
            (e.message ?: "").contains("验证码")

    private fun showForgotPassword() {
        // The dialog field is prefilled with the trimmed username from the login form.
        val input = EditText(this).apply {
            hint = getString(R.string.username_label)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
            setText(userInput.text.toString().trim())
            setTextColor(getColor(R.color.text_primary))
            setHintTextColor(getColor(R.color.text_secondary))
        }
        val container = FrameLayout(this).apply {
            // 20dp is converted to pixels; at density 3 the sides get 60px padding and the top
            // gets 30px.
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.forgot_title)
            .setMessage(R.string.forgot_hint)
            .setView(container)
            .setPositiveButton(R.string.forgot_submit) { _, _ ->
                submitForgot(input.text.toString().trim())
            }
            .setNeutralButton(R.string.open_usercenter) { _, _ -> openUserCenter() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun submitForgot(username: String) {
        if (username.isEmpty()) {
            message.text = getString(R.string.forgot_need_username)
            return
        }
        // The progress text reuses the logging_in string while the request runs.
        message.text = getString(R.string.logging_in)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Failures are logged on the IO thread, then folded into a message back on the
                // main coroutine.
                runCatching { CentralApi(this@LoginActivity).forgotPassword(username) }
                    .onFailure { e -> DiagLog.warn("提交找回申请失败：${e.message}") }
            }
            // Both outcomes become one string, shown in the message view and in a long toast.
            val resultMessage = result.fold(
                onSuccess = { getString(R.string.forgot_submitted) },
                onFailure = { e ->
                    getString(R.string.forgot_failed, errorText(e))
                },
            )
            message.text = resultMessage
            Toast.makeText(this@LoginActivity, resultMessage, Toast.LENGTH_LONG).show()
        }
    }

    private fun errorText(e: Throwable): String {
        // IOException maps to the generic unreachable text; any other exception shows its message,
        // or its simple class name when the message is null, so an IllegalStateException without a
        // message shows "IllegalStateException".
        return when (e) {
            is IOException -> getString(R.string.service_unreachable)
            else -> e.message ?: e.javaClass.simpleName
        }
    }

    private fun openUserCenter() {
        lifecycleScope.launch {
            val issuer = withContext(Dispatchers.IO) {
                // A failed status call, or a response without "issuer" (optString then returns an
                // empty string), leaves issuer blank, and the hint is shown instead of opening a
                // browser.
                runCatching { CentralApi(this@LoginActivity).ucStatus().optString("issuer") }
                    .getOrDefault("")
            }
            if (issuer.isBlank()) {
                message.text = getString(R.string.forgot_hint)
                return@launch
            }
            runCatching {
                // runCatching catches the case where no app can handle the URI and shows the
                // no_browser toast instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(issuer)))
            }.onFailure {
                Toast.makeText(this@LoginActivity, R.string.no_browser, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun submit(register: Boolean) {
        if (busy) return
        val username = userInput.text.toString().trim()
        // The password is not trimmed, unlike the username, so surrounding spaces are part of it.
        val password = passInput.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            message.text = getString(R.string.login_fields_required)
            return
        }
        // The 8-character minimum applies only to registration; a 7-character password is rejected
        // here without a request, while login accepts any non-empty password.
        if (register && password.length < 8) {
            message.text = getString(R.string.register_password_min)
            return
        }
        // 验证码未就绪时给出提示,不发请求。
        if (captchaBlocked()) return

        // busy is set and the buttons disabled only after every local check passes, so a rejected
        // form leaves the buttons usable.
        busy = true
        setButtonsEnabled(false)
        message.text = getString(if (register) R.string.registering_and_logging_in else R.string.logging_in)

        // 提交当前验证码答案(去掉首尾空白)。
        val captchaAnswer = captchaInput.text.toString().trim()

        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                try {
                    val api = CentralApi(this@LoginActivity)
                    val result = if (register) {
                        api.register(username, password, captchaId, captchaAnswer)
                    } else {
                        api.login(username, password, captchaId, captchaAnswer)
                    }
                    // finishLogin runs inside the same try, so an exception while saving also
                    // comes back as a login error.
                    finishLogin(result, username, password)
                    null
                } catch (e: Exception) {
                    DiagLog.error("登录失败：${e.message}")
                    e
                }
            }
            // State is restored before branching, so both outcomes enable the buttons again.
            busy = false
            setButtonsEnabled(true)
            if (error == null) {
                onLoggedIn()
            } else {
                // 验证码类失败:清空并刷新,避免用户拿着错误答案再试一次。
                if (isCaptchaError(error)) {
                    onCaptchaRejected(error.message ?: "")
                    return@launch
                }
                // The errorText result is the format argument of login_failed.
                val msg = getString(R.string.login_failed, errorText(error))
                message.text = msg
                Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun finishLogin(result: CentralApi.LoginResult, username: String, password: String) {
        // Auto-login is stored only when remember is also checked. The password is saved only when
        // remember is on and the password is non-empty; otherwise stored credentials are cleared,
        // so a successful login with remember off wipes a password saved earlier.
        AccountStore.saveLogin(result.token, result.shareKey, result.user.username)
        AccountStore.saveStatus(result.user)
        val remember = rememberBox.isChecked
        val auto = autoLoginBox.isChecked && remember
        AccountStore.setLoginPrefs(remember, auto)
        if (remember && password.isNotEmpty()) {
            AccountStore.saveCredentials(username, password)
        } else {
            AccountStore.clearCredentials()
        }
        DiagLog.info("登录成功：${result.user.username}（保存账户=$remember，自动登录=$auto）")
    }

    private fun onLoggedIn() {
        Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK)
        // When this activity is the task root there is nothing beneath it to return to, so
        // MainActivity is started before finishing; otherwise the caller receives RESULT_OK.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        loginButton.isEnabled = enabled
        registerButton.isEnabled = enabled
    }
}
