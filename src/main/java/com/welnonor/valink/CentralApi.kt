/*
 * Wraps the central server's JSON HTTP API: each public call builds a path and an optional JSON
 * body, then goes through request, which tries each base address from CentralConfig.candidates in
 * order and returns the parsed reply. Only an IOException moves on to the next address; a non-2xx
 * reply becomes ApiError and ends the loop at once. HTTPS connections get a socket factory from
 * pinTls, which pins the leaf certificate's SHA-256 fingerprint kept in AccountStore. That
 * fingerprint is recorded on the first connection that passes the system trust check. bannerImage
 * repeats the fallback loop itself because it needs raw bytes instead of JSON.
 */
package com.welnonor.valink

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/**
 * 中心服务器接入。
 * 所有候选地址都连接失败时抛出最后一次的 IOException，由调用方决定如何处理。
 */
class CentralApi(private val context: Context) {

    /**
     * ucManaged and trialUsed have defaults, so a UserStatus can be built without them; parseUser
     * always passes both.
     */
    data class UserStatus(
        val username: String,
        val uuid: String,
        val expiresAt: Long,
        val trafficLimit: Long,
        val trafficUsed: Long,
        val allowed: Boolean,
        val reason: String,
        val ucManaged: Boolean = false,
        val trialUsed: Boolean = false, // 是否已用过试用
    )

    /**
     * Plan is built in plans(), where only id is required. Other fields fall back to zero, empty
     * or false, except enabled, which falls back to true.
     */
    data class Plan(
        val id: Long, val name: String, val nameEn: String,
        val durationDays: Int, val trafficBytes: Long, val dailyTrafficBytes: Long, val priceCents: Long,
        val enabled: Boolean,
        val priceUsdCents: Long = 0, // 美元价格（美分）
        val durationMinutes: Int = 0, // 按分钟计的时长
        val isTrial: Boolean = false, // 试用套餐
    )

    /**
     * Banner is a plain class, so unlike the data classes here its instances compare by identity.
     */
    class Banner(
        val id: Long, val title: String, val titleEn: String, val link: String, val updatedAt: Long,
    )

    data class Order(val id: Long, val status: String, val planName: String, val amountCents: Long)

    data class LoginResult(val token: String, val shareKey: String, val user: UserStatus)

    data class Captcha(val required: Boolean, val id: String, val imageBase64: String)

    /**
     * ApiError carries the HTTP status, the server's error text or "HTTP <code>", and the parsed
     * reply body, which is an empty object when the reply was not JSON.
     */
    class ApiError(val status: Int, override val message: String, val body: JSONObject = JSONObject()) : Exception(message)

    /** 拉取验证码；响应缺少 required 时按需要验证码处理。 */
    fun captcha(): Captcha {
        val o = request("GET", "/api/v1/captcha", null, null)
        /**
         * The default of true means a reply that lacks "required" still asks for a captcha; only
         * an explicit false skips it.
         */
        if (!o.optBoolean("required", true))
            return Captcha(required = false, id = "", imageBase64 = "")
        return Captcha(required = true, id = o.optString("id"), imageBase64 = o.optString("image"))
    }

    fun login(username: String, password: String, captchaId: String, captchaCode: String): LoginResult {
        val body = JSONObject().apply {
            put("username", username); put("password", password)
            put("captcha_id", captchaId); put("captcha_code", captchaCode)
        }
        val resp = request("POST", "/api/v1/login", null, body)
        // getString and getJSONObject throw JSONException when token, share_key or user is missing
        // from a 2xx reply. That exception is not an IOException, so no fallback address is tried.
        return LoginResult(resp.getString("token"), resp.getString("share_key"), parseUser(resp.getJSONObject("user")))
    }

    /** 注册；响应不带 token 时改用同一组凭据登录。 */
    fun register(username: String, password: String, captchaId: String, captchaCode: String): LoginResult {
        val body = JSONObject().apply {
            put("username", username); put("password", password)
            put("captcha_id", captchaId); put("captcha_code", captchaCode)
        }
        val resp = request("POST", "/api/v1/register", null, body)
        // A successful register without a token leads to a second request, a login that sends the
        // same captcha id and code again.
        if (!resp.has("token")) return login(username, password, captchaId, captchaCode)
        return LoginResult(resp.getString("token"), resp.getString("share_key"), parseUser(resp.getJSONObject("user")))
    }

    /** 凭 token 拉取当前用户状态；非 2xx 响应抛 ApiError。 */
    fun me(token: String): UserStatus {
        val resp = request("GET", "/api/v1/me", token, null)
        return parseUser(resp.getJSONObject("user"))
    }

    /** 忘记密码（无需登录）。 */
    fun forgotPassword(username: String) {
        val body = JSONObject().apply { put("username", username) }
        request("POST", "/api/v1/password/forgot", null, body)
    }

    /** 无需登录。 */
    fun ucStatus(): JSONObject = request("GET", "/api/v1/uc/status", null, null)

    fun changePassword(token: String, oldPassword: String, newPassword: String) {
        val body = JSONObject().apply { put("old_password", oldPassword); put("new_password", newPassword) }
        request("POST", "/api/v1/password", token, body)
    }

    /** 为订单发起支付，返回中心的原始响应。 */
    fun payOrder(token: String, orderId: Long, method: String, subscribe: Boolean = false): JSONObject {
        // subscribe is always sent, as false when the caller omits it.
        val body = JSONObject().apply { put("method", method); put("subscribe", subscribe) }
        return request("POST", "/api/v1/orders/$orderId/pay", token, body)
    }

    /** 拉取可用支付通道（免登录）；响应无 channels 时返回空对象。 */
    fun walletChannels(): JSONObject {
        val resp = request("GET", "/api/v1/wallet/channels", null, null)
        return resp.optJSONObject("channels") ?: JSONObject()
    }

    /** 余额查询。 */
    fun walletBalance(token: String): JSONObject =
        request("GET", "/api/v1/wallet/balance", token, null)

    /** 充值下单；subject 为空白时不传。 */
    fun walletTopup(token: String, amountCents: Long, channel: String, subject: String = ""): JSONObject {
        val body = JSONObject().apply {
            put("amount_cents", amountCents); put("channel", channel)
            if (subject.isNotBlank()) put("subject", subject)
        }
        return request("POST", "/api/v1/wallet/topup", token, body)
    }

    /** 查询充值单状态。 */
    fun walletTopupRefresh(token: String, orderNo: String): JSONObject {
        val body = JSONObject().apply { put("order_no", orderNo) }
        return request("POST", "/api/v1/wallet/topup-refresh", token, body)
    }

    /** 手动刷新订单状态，返回中心的原始响应。 */
    fun refreshOrder(token: String, orderId: Long): JSONObject =
        request("POST", "/api/v1/orders/$orderId/refresh", token, JSONObject())

    /** GET /api/v1/plans（免登录）。 */
    fun plans(): List<Plan> {
        val arr = request("GET", "/api/v1/plans", null, null).getJSONArray("plans")
        // Each entry must be an object with a numeric id, otherwise getJSONObject or getLong
        // throws and the whole list fails; banners() instead skips bad items.
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            Plan(
                id = p.getLong("id"),
                name = p.optString("name"),
                nameEn = p.optString("name_en"),
                durationDays = p.optInt("duration_days"),
                trafficBytes = p.optLong("traffic_bytes"),
                dailyTrafficBytes = p.optLong("daily_traffic_bytes"),
                priceCents = p.optLong("price_cents"),
                enabled = p.optBoolean("enabled", true), // 缺省按启用
                priceUsdCents = p.optLong("price_usd_cents"),
                durationMinutes = p.optInt("duration_minutes"),
                isTrial = p.optBoolean("is_trial"),
            )
        }
    }

    /** POST /api/v1/orders。deviceId 为空白时不传。 */
    fun createOrder(token: String, planId: Long, deviceId: String = ""): Order {
        val body = JSONObject().apply {
            put("plan_id", planId)
            if (deviceId.isNotBlank()) put("device_id", deviceId)
        }
        val resp = request("POST", "/api/v1/orders", token, body)
        val o = resp.getJSONObject("order")
        return Order(o.getLong("id"), o.optString("status"), o.optString("plan_name"), o.optLong("amount_cents"))
    }

    /** 拉取订阅密文。 */
    fun subscriptionCiphertext(token: String): String =
        request("GET", "/api/v1/subscription", token, null).getString("data")

    /** 公开轮播条目；跳过无法解析为对象的项。 */
    fun banners(): List<Banner> {
        val resp = request("GET", "/api/v1/banners", null, null)
        val arr = resp.optJSONArray("banners") ?: return emptyList()
        // mapNotNull drops entries that are not objects, so an array of three items with one
        // string yields two banners.
        return (0 until arr.length()).mapNotNull { i ->
            val b = arr.optJSONObject(i) ?: return@mapNotNull null
            Banner(b.optLong("id"), b.optString("title"), b.optString("title_en"), b.optString("link_url"), b.optLong("updated_at"))
        }
    }

    /** 拉 Banner 图字节（无需登录）。 */
    fun bannerImage(id: Long): ByteArray {
        var lastErr: IOException? = null
        for (base in CentralConfig.candidates) {
            try {
                // Uses the same 10 s connect and 15 s read timeouts as requestOnce, and no
                // Authorization header is sent.
                val conn = URL("$base/api/v1/banners/$id/image").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                if (conn is HttpsURLConnection) pinTls(conn)
                val code = conn.responseCode
                // The body is read only for 2xx replies; otherwise an empty array stands in until
                // the throw below.
                val bytes = if (code in 200..299) conn.inputStream.use { it.readBytes() } else ByteArray(0)
                conn.disconnect()
                // ApiError is not an IOException, so an HTTP error from one address ends the call
                // without trying the remaining candidates.
                if (code !in 200..299) throw ApiError(code, "HTTP $code")
                return bytes
            } catch (e: IOException) { lastErr = e }
        }
        // lastErr stays null only when candidates is empty, and then IllegalStateException is
        // thrown.
        throw lastErr ?: IllegalStateException("服务中心不可用")
    }

    private fun request(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        // 依次尝试候选地址；网络失败时换下一个
        var lastIo: IOException? = null
        for (base in CentralConfig.candidates) {
            try {
                return requestOnce(base, method, path, token, body)
            } catch (e: IOException) {
                DiagLog.warn("连接 $base 失败：${e.message}，尝试备用地址")
                lastIo = e
            }
        }
        // If two candidates both time out, the second timeout is the one rethrown.
        throw lastIo ?: IllegalStateException("服务中心不可用")
    }

    private fun requestOnce(base: String, method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/json")
        // A null token sends no Authorization header, which is how the public endpoints are
        // called.
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        // pinTls runs before the output stream or responseCode opens the connection, so the
        // handshake uses the pinned socket factory.
        if (conn is HttpsURLConnection) pinTls(conn)
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // errorStream can be null when there is no body, in which case raw becomes an empty
        // string.
        val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use {
            BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
        } ?: ""
        conn.disconnect()
        // Blank or non-JSON text becomes an empty object. For example, an HTML page with status
        // 502 has no "error" field, so the message below is "HTTP 502".
        val json = runCatching { JSONObject(raw.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        if (code in 200..299) return json
        throw ApiError(code, json.optString("error").ifBlank { "HTTP $code" }, json)
    }

    /** 指纹只读一次，供信任校验与域名校验共用；未钉扎时用系统的域名校验。 */
    private fun pinTls(conn: HttpsURLConnection) {
        val pin = AccountStore.centralFingerprint(context)
        // A new factory is built for each connection with the pin as read at this moment, so a
        // fingerprint stored later does not affect a handshake already set up.
        conn.sslSocketFactory = buildSocketFactory(pin)
        if (pin.isNotEmpty()) conn.hostnameVerifier = HostnameVerifier { _, _ -> true } // 校验在 TrustManager（指纹钉扎）
    }

    /**
     * 证书指纹钉扎：无锚点时先按系统证书库校验，通过后记录（TOFU）；有锚点时严格校验，不匹配即拒绝。
     */
    private fun buildSocketFactory(expected: String): SSLSocketFactory {
        val tm = object : X509TrustManager {
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                if (chain.isEmpty()) throw CertificateException("empty cert chain")
                // chain[0] is the server's leaf certificate. The fingerprint is SHA-256 over its
                // DER encoding, written as 64 lowercase hex characters; for example, byte 0x0A
                // becomes "0a".
                val sha = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                val fp = sha.joinToString("") { "%02x".format(it) }
                if (expected.isEmpty()) {
                    // With no stored pin, the platform's default trust manager checks the chain.
                    // If it throws CertificateException, the handshake fails and nothing is
                    // stored.
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
                        .trustManagers.filterIsInstance<X509TrustManager>().first().checkServerTrusted(chain, authType)
                    // After this, later pinTls calls read a non-empty pin and take the strict
                    // branch below.
                    AccountStore.setCentralFingerprint(context, fp)
                    DiagLog.info("已信任中心服务器证书指纹：$fp（后续将固定校验）")
                    return
                }
                // The match is an exact string comparison. A changed server certificate makes the
                // handshake fail with SSLHandshakeException, an IOException, so request moves on
                // to the next candidate.
                if (fp != expected) throw CertificateException("中心服务器证书指纹不匹配")
            }
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        return SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), null) }.socketFactory
    }

    /**
     * A missing field becomes 0, false or an empty string, so a user object without "allowed" is
     * treated as not allowed.
     */
    fun parseUser(json: JSONObject): UserStatus = UserStatus(
        json.optString("username"), json.optString("uuid"), json.optLong("expires_at"),
        json.optLong("traffic_limit"), json.optLong("traffic_used"), json.optBoolean("allowed"), json.optString("reason"),
        json.optBoolean("uc_managed"), json.optBoolean("trial_used"),
    )
}
