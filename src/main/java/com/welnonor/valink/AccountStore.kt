/*
 * Keeps the signed-in session, the login-form preferences and a timestamped copy of the last
 * account status. These are split between a plain preference file and a secure one, both chosen in
 * init. Until init runs, both handles are null, so getters return an empty string, false or null
 * and writers do nothing. Status goes out as JSON in saveStatus and comes back through
 * CentralApi.parseUser, and statusText and formatBytes turn it into one line. The central
 * fingerprint skips the cached handles and opens the plain file with the caller's Context.
 */
package com.welnonor.valink

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 账号会话、登录偏好与状态缓存。
 *
 * 存储分层与 ServerStore 相同：
 * - 用户名、登录偏好、状态缓存、中心证书指纹存入普通 SharedPreferences；
 * - token、share key 与保存的密码存入 EncryptedSharedPreferences（不可用时退化为普通私有偏好）。
 */
object AccountStore {

    /**
     * centralFingerprint and setCentralFingerprint open this same file name directly, so the
     * fingerprint sits beside the username and status cache.
     */
    private const val PREFS_NAME = "lianlian_account"
    private const val KEY_USERNAME = "username"
    private const val KEY_TOKEN = "token"
    private const val KEY_SHARE_KEY = "share_key"
    private const val KEY_REMEMBER = "remember_account"
    private const val KEY_AUTO_LOGIN = "auto_login"
    private const val KEY_SAVED_USERNAME = "saved_username"
    private const val KEY_SAVED_PASSWORD = "saved_password"
    private const val KEY_STATUS = "status_cache"
    private const val KEY_STATUS_AT = "status_cached_at"
    private const val KEY_CENTRAL_FP = "central_fingerprint"

    /**
     * appContext exists only so cachedStatus can construct a CentralApi; prefs also serves as the
     * marker that init has already run.
     */
    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private var secure: SharedPreferences? = null

    fun init(context: Context) {
        // Repeat calls are ignored. Reads before init see an empty, logged-out store.
        if (prefs != null) return
        val app = context.applicationContext
        // Any exception from encryptedPrefs is caught and logged, and a separate private file
        // takes its place, so token, share key and saved password still persist across restarts.
        secure = runCatching { encryptedPrefs(app, "lianlian_account_secure") }.getOrElse {
            DiagLog.warn("加密存储初始化失败，账号凭据将存入普通偏好（${it.message}）")
            app.getSharedPreferences("lianlian_account_secure_fallback", Context.MODE_PRIVATE)
        }
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        appContext = app
    }

    // ===== 会话 =====
    fun saveLogin(token: String, shareKey: String, username: String) {
        secure?.edit()?.putString(KEY_TOKEN, token)?.putString(KEY_SHARE_KEY, shareKey)?.apply()
        prefs?.edit()?.putString(KEY_USERNAME, username)?.apply()
    }

    /**
     * Only the token decides the logged-in state; a stored username without a token still reads as
     * logged out.
     */
    fun isLoggedIn(): Boolean = token().isNotEmpty()
    fun token(): String = secure?.getString(KEY_TOKEN, "") ?: ""
    fun shareKey(): String = secure?.getString(KEY_SHARE_KEY, "") ?: ""
    fun username(): String = prefs?.getString(KEY_USERNAME, "") ?: ""

    /** 丢弃会话与状态缓存；登录偏好和保存的凭据保留。 */
    fun clearSession() {
        secure?.edit()?.remove(KEY_TOKEN)?.remove(KEY_SHARE_KEY)?.apply()
        // Removing the status cache and its timestamp makes cachedStatus return null and
        // cachedStatusAgeMs return Long.MAX_VALUE until the next saveStatus.
        prefs?.edit()?.remove(KEY_USERNAME)?.remove(KEY_STATUS)?.remove(KEY_STATUS_AT)?.apply()
    }

    fun logout() {
        clearSession()
        DiagLog.info("已退出登录")
    }

    // ===== 登录偏好 =====
    fun rememberAccount(): Boolean = prefs?.getBoolean(KEY_REMEMBER, false) ?: false
    fun autoLogin(): Boolean = prefs?.getBoolean(KEY_AUTO_LOGIN, false) ?: false

    fun setLoginPrefs(remember: Boolean, auto: Boolean) {
        prefs?.edit()?.putBoolean(KEY_REMEMBER, remember)?.putBoolean(KEY_AUTO_LOGIN, auto)?.apply()
    }

    fun savedUsername(): String = prefs?.getString(KEY_SAVED_USERNAME, "") ?: ""
    fun savedPassword(): String = secure?.getString(KEY_SAVED_PASSWORD, "") ?: ""

    fun saveCredentials(username: String, password: String) {
        prefs?.edit()?.putString(KEY_SAVED_USERNAME, username)?.apply()
        secure?.edit()?.putString(KEY_SAVED_PASSWORD, password)?.apply()
    }

    fun clearCredentials() {
        prefs?.edit()?.remove(KEY_SAVED_USERNAME)?.apply()
        secure?.edit()?.remove(KEY_SAVED_PASSWORD)?.apply()
    }

    // ===== 状态缓存 =====
    fun saveStatus(status: CentralApi.UserStatus) {
        val json = JSONObject().apply {
            put("username", status.username); put("uuid", status.uuid); put("expires_at", status.expiresAt)
            put("traffic_limit", status.trafficLimit); put("traffic_used", status.trafficUsed)
            put("allowed", status.allowed); put("reason", status.reason)
            put("uc_managed", status.ucManaged); put("trial_used", status.trialUsed)
        }
        // The timestamp is taken at write time and is what cachedStatusAgeMs measures against.
        prefs?.edit()?.putString(KEY_STATUS, json.toString())?.putLong(KEY_STATUS_AT, System.currentTimeMillis())?.apply()
    }

    /** 缓存的账号状态；没有缓存或无法解析时为 null。 */
    fun cachedStatus(): CentralApi.UserStatus? {
        val raw = prefs?.getString(KEY_STATUS, null) ?: return null
        // Without init there is no Context for CentralApi, so the cache reads as absent even when
        // the string exists; a parse exception likewise yields null.
        val context = appContext ?: return null
        // saveStatus writes the field names CentralApi.parseUser reads.
        return runCatching { CentralApi(context).parseUser(JSONObject(raw)) }.getOrNull()
    }

    /** 缓存的年龄（毫秒）；没有缓存时为 Long.MAX_VALUE。 */
    fun cachedStatusAgeMs(): Long {
        val at = prefs?.getLong(KEY_STATUS_AT, 0L) ?: 0L
        // A stored 0 means never cached; a status written 90 seconds ago gives 90000.
        return if (at == 0L) Long.MAX_VALUE else System.currentTimeMillis() - at
    }

    /** 账号状态行，如「套餐有效 · 剩余 3 天 · 流量 1.2 GB / 10.0 GB」。 */
    fun statusText(context: Context, status: CentralApi.UserStatus?): String {
        if (status == null) return context.getString(R.string.status_not_signed_in)
        if (!status.allowed) {
            return context.getString(R.string.status_unavailable, status.reason.ifBlank { context.getString(R.string.plan_inactive) })
        }
        val parts = mutableListOf(context.getString(R.string.status_active))
        // expires_at is in Unix seconds; 0 means no expiry.
        if (status.expiresAt > 0) {
            // Example: expiresAt 100 seconds past now gives 100000 ms, which integer division
            // turns into 1 minute; an expiry already passed is clamped to 0 and shows as zero
            // minutes left.
            val leftMinutes = ((status.expiresAt * 1000 - System.currentTimeMillis()) / 60_000).coerceAtLeast(0)
            // Units are whole and rounded down: 1500 minutes left shows as one day, and 1439
            // minutes shows as 23 hours.
            parts += when {
                leftMinutes >= 24 * 60 -> context.getString(R.string.days_left, (leftMinutes / (24 * 60)).toInt())
                leftMinutes >= 60 -> context.getString(R.string.hours_left, (leftMinutes / 60).toInt())
                else -> context.getString(R.string.minutes_left, leftMinutes.toInt())
            }
        }
        // A positive limit shows used against limit; with no limit only nonzero usage is shown,
        // and with neither the line has no traffic part.
        if (status.trafficLimit > 0) {
            parts += context.getString(R.string.traffic_quota, formatBytes(status.trafficUsed), formatBytes(status.trafficLimit))
        } else if (status.trafficUsed > 0) {
            parts += context.getString(R.string.traffic_used_only, formatBytes(status.trafficUsed))
        }
        return parts.joinToString(" · ")
    }

    /** 字节数的可读形式，1024 进制，如 1536 → "1.5 KB"。 */
    fun formatBytes(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value drops below 1024 or the unit reaches TB, so 1536 stops
        // at 1.5 KB; 1023, 0 and negative values never enter the loop and print as exact bytes.
        while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
        return if (unit == 0) "$bytes B" else String.format("%.1f %s", value, units[unit])
    }

    // ===== 中心证书指纹（TOFU）=====
    fun centralFingerprint(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CENTRAL_FP, "") ?: ""

    /**
     * Writes straight to the named file through the caller's Context, so it works whether or not
     * init has run.
     */
    fun setCentralFingerprint(context: Context, fp: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CENTRAL_FP, fp).apply()
    }
}
