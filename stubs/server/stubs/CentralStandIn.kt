// Stand-in for the maker's central server (accounts, captcha, plans, orders, wallet, subscription,
// banners), written from CentralApi's own calls: HTTP on 127.0.0.1, state kept in memory.
// Billing always answers unpaid: no account, order, trial or top-up ever becomes paid here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class CentralStandIn(catalogFile: File = File("stubs/server/catalog.json")) {

    class Account(val username: String, var password: String) {
        val uuid: String = UUID.randomUUID().toString()
        val shareKey: String = Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        /** Unix seconds; only 0 here, so the account is never allowed. */
        var expiresAt = 0L
        val allowed get() = expiresAt > System.currentTimeMillis() / 1000
    }

    private class Order(val id: Long, val plan: JSONObject, val account: Account)

    private val catalog = JSONObject(catalogFile.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    internal val captchas = ConcurrentHashMap<String, String>()
    val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val orders = ConcurrentHashMap<Long, Order>()
    private val topups = ConcurrentHashMap<String, Account>()
    val forgotRequests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val nextOrder = AtomicLong(1000)

    /** The node stand-in's address and certificate fingerprint, handed out as the "local" node. */
    var node: Triple<String, Int, String>? = null

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): CentralStandIn = apply {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, err(it.toString())) } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    fun isAllowed(uuid: String) = accounts.values.any { it.uuid == uuid && it.allowed }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val orderId = Regex("/api/v1/orders/(\\d+)/(pay|refresh)").matchEntire(path)
        val bannerId = Regex("/api/v1/banners/(\\d+)/image").matchEntire(path)
        val needsUser = path.startsWith("/api/v1/") && path !in PUBLIC && bannerId == null
        if (needsUser && user == null) return send(ex, 401, err("未登录或登录已过期"))
        when {
            path == "/api/v1/captcha" -> {
                val id = UUID.randomUUID().toString()
                val code = (1..4).map { random.nextInt(10) }.joinToString("")
                captchas[id] = code
                send(ex, 200, JSONObject().put("required", true).put("id", id)
                    .put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(captchaPng(code))))
            }
            path == "/api/v1/register" && method == "POST" -> {
                val name = body.optString("username").trim()
                val password = body.optString("password")
                when {
                    !captchaOk(body) -> send(ex, 400, err("验证码错误或已过期"))
                    name.isEmpty() -> send(ex, 400, err("用户名不能为空"))
                    password.length < 8 -> send(ex, 400, err("密码至少 8 位"))
                    accounts.putIfAbsent(name, Account(name, password)) != null -> send(ex, 409, err("用户名已被注册"))
                    else -> send(ex, 200, session(accounts.getValue(name)))
                }
            }
            path == "/api/v1/login" && method == "POST" -> {
                val account = accounts[body.optString("username").trim()]
                when {
                    !captchaOk(body) -> send(ex, 400, err("验证码错误或已过期"))
                    account == null || account.password != body.optString("password") -> send(ex, 401, err("用户名或密码错误"))
                    else -> send(ex, 200, session(account))
                }
            }
            path == "/api/v1/me" -> send(ex, 200, JSONObject().put("user", userJson(user!!)))
            path == "/api/v1/password" && method == "POST" -> when {
                user!!.password != body.optString("old_password") -> send(ex, 400, err("原密码错误"))
                body.optString("new_password").length < 8 -> send(ex, 400, err("新密码至少 8 位"))
                else -> { user.password = body.optString("new_password"); send(ex, 200, JSONObject().put("ok", true)) }
            }
            path == "/api/v1/password/forgot" && method == "POST" -> {
                forgotRequests += body.optString("username")
                send(ex, 200, JSONObject().put("ok", true))
            }
            path == "/api/v1/uc/status" -> send(ex, 200, JSONObject().put("issuer", "$base/uc"))
            path == "/api/v1/plans" -> send(ex, 200, JSONObject().put("plans", catalog.getJSONArray("plans")))
            path == "/api/v1/orders" && method == "POST" -> {
                val plan = plans().firstOrNull { it.getLong("id") == body.optLong("plan_id") && it.optBoolean("enabled", true) }
                val deviceId = body.optString("device_id")
                when {
                    plan == null -> send(ex, 404, err("套餐不存在或已下架"))
                    plan.optBoolean("is_trial") && deviceId.isBlank() -> send(ex, 400, err("领取体验需要设备标识"))
                    else -> {
                        val order = Order(nextOrder.incrementAndGet(), plan, user!!).also { orders[it.id] = it }
                        send(ex, 200, JSONObject().put("order", orderJson(order)))
                    }
                }
            }
            orderId != null -> {
                val order = orders[orderId.groupValues[1].toLong()]?.takeIf { it.account == user }
                    ?: return send(ex, 404, err("订单不存在"))
                if (orderId.groupValues[2] == "refresh") return send(ex, 200, JSONObject().put("order", orderJson(order)))
                when (val m = body.optString("method")) {
                    "creem", "paypal" -> send(ex, 200, JSONObject().put("pay_url", "$base/checkout/${order.id}?method=$m"))
                    // The wallet balance is always 0 here.
                    "wallet" -> if (order.plan.optLong("price_usd_cents") > 0) send(ex, 402, err("钱包余额不足"))
                        else send(ex, 200, JSONObject().put("paid", false))
                    else -> send(ex, 400, err("不支持的支付方式：$m"))
                }
            }
            path == "/api/v1/wallet/channels" -> send(ex, 200, JSONObject().put("channels", catalog.getJSONObject("channels")))
            path == "/api/v1/wallet/balance" -> send(ex, 200, JSONObject().put("available", true).put("balance_cents", 0))
            path == "/api/v1/wallet/topup" && method == "POST" -> {
                val cents = body.optLong("amount_cents")
                val channel = body.optString("channel")
                if (cents < 100) return send(ex, 400, err("最低充值 1 美元"))
                if (!catalog.getJSONObject("channels").optBoolean(channel)) return send(ex, 400, err("支付通道未开启：$channel"))
                val orderNo = "T" + nextOrder.incrementAndGet()
                topups[orderNo] = user!!
                val page = "$base/checkout/topup/$orderNo?method=$channel"
                val resp = JSONObject().put("order_no", orderNo)
                when (channel) {
                    "usdt" -> resp.put("pay_params", JSONObject().put("address", "stand-in-wallet-${user.uuid.take(8)}")
                        .put("amount", "%.2f".format(cents / 100.0)))
                    "wechat" -> resp.put("qr_code", page)
                    else -> resp.put("pay_url", page)
                }
                send(ex, 200, resp)
            }
            path == "/api/v1/wallet/topup-refresh" && method == "POST" ->
                if (topups[body.optString("order_no")] != user) send(ex, 404, err("充值单不存在"))
                else send(ex, 200, JSONObject().put("order_no", body.optString("order_no")).put("status", "pending"))
            path == "/api/v1/subscription" -> send(ex, 200, JSONObject().put("data", seal(user!!.shareKey, subscription(user).toString())))
            path == "/api/v1/banners" -> send(ex, 200, JSONObject().put("banners", JSONArray(banners().map { b ->
                val link = b.getString("link_url")
                JSONObject().put("id", b.getLong("id")).put("title", b.getString("title")).put("title_en", b.getString("title_en"))
                    .put("link_url", if (link.startsWith("/")) base + link else link).put("updated_at", 0)
            })))
            bannerId != null -> {
                val banner = banners().firstOrNull { it.getLong("id") == bannerId.groupValues[1].toLong() }
                    ?: return send(ex, 404, err("banner 不存在"))
                sendBytes(ex, 200, "image/png", png(640, 240, Color.decode(banner.getString("color"))))
            }
            path.startsWith("/checkout/") || path.startsWith("/uc") -> sendBytes(ex, 200, "text/html; charset=utf-8",
                "<html><body><h1>Stand-in page</h1><p>$path</p><p>Payments are not available on this stand-in.</p></body></html>"
                    .toByteArray())
            else -> send(ex, 404, err("not found: $path"))
        }
    }

    private fun plans() = catalog.getJSONArray("plans").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun banners() = catalog.getJSONArray("banners").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** A captcha code is good once. */
    private fun captchaOk(body: JSONObject): Boolean {
        val code = captchas.remove(body.optString("captcha_id")) ?: return false
        return code == body.optString("captcha_code").trim()
    }

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account
        return JSONObject().put("token", token).put("share_key", account.shareKey).put("user", userJson(account))
    }

    private fun userJson(a: Account) = JSONObject().put("username", a.username).put("uuid", a.uuid)
        .put("expires_at", a.expiresAt).put("traffic_limit", 0).put("traffic_used", 0).put("allowed", a.allowed)
        .put("reason", if (a.allowed) "" else "未开通套餐").put("uc_managed", false)
        .put("trial_used", false)

    private fun orderJson(o: Order) = JSONObject().put("id", o.id).put("status", "pending")
        .put("plan_name", o.plan.optString("name")).put("amount_cents", o.plan.optLong("price_cents"))

    private fun subscription(a: Account): JSONObject {
        val nodes = catalog.getJSONArray("nodes")
        return JSONObject().put("servers", JSONArray((0 until nodes.length()).map { i ->
            val n = JSONObject(nodes.getJSONObject(i).toString()).put("uuid", a.uuid)
            val local = node
            if (!n.has("host") && local != null) n.put("host", local.first).put("port", local.second).put("fingerprint", local.third)
            n
        }))
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) =
        sendBytes(ex, status, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun sendBytes(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun err(message: String) = JSONObject().put("error", message)

    companion object {
        private val random = SecureRandom()
        private val PUBLIC = setOf("/api/v1/captcha", "/api/v1/register", "/api/v1/login", "/api/v1/password/forgot",
            "/api/v1/uc/status", "/api/v1/plans", "/api/v1/wallet/channels", "/api/v1/banners")

        /** "v1." + base64url nonce + "." + base64url AES-256-GCM ciphertext with its tag. */
        fun seal(shareKey: String, plain: String): String {
            val nonce = ByteArray(12).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(shareKey), "AES"), GCMParameterSpec(128, nonce))
            val url = Base64.getUrlEncoder().withoutPadding()
            return "v1." + url.encodeToString(nonce) + "." + url.encodeToString(cipher.doFinal(plain.toByteArray()))
        }

        private fun png(w: Int, h: Int, color: Color, draw: (BufferedImage) -> Unit = {}): ByteArray {
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, color.rgb)
            draw(img)
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }

        /** The code drawn as seven-segment digits, so no font is needed. */
        private fun captchaPng(code: String) = png(120, 44, Color(0xEEF2F7)) { img ->
            val segments = listOf(0b1111110, 0b0110000, 0b1101101, 0b1111001, 0b0110011, 0b1011011, 0b1011111, 0b1110000, 0b1111111, 0b1111011)
            // a b c d e f g as (x, y, w, h) inside a 16 x 28 cell
            val bars = listOf(intArrayOf(2, 0, 12, 3), intArrayOf(13, 2, 3, 12), intArrayOf(13, 14, 3, 12), intArrayOf(2, 25, 12, 3),
                intArrayOf(0, 14, 3, 12), intArrayOf(0, 2, 3, 12), intArrayOf(2, 13, 12, 3))
            code.forEachIndexed { i, ch ->
                val bits = segments[ch - '0']
                bars.forEachIndexed { s, b ->
                    if (bits shr (6 - s) and 1 == 1) for (x in 0 until b[2]) for (y in 0 until b[3])
                        img.setRGB(10 + i * 26 + b[0] + x, 8 + b[1] + y, 0x1A237E)
                }
            }
        }
    }
}
