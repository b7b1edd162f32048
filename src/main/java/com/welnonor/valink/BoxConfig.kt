/*
 * Produces the VLESS UUID as raw bytes and renders the core's JSON configuration. That
 * configuration has one TUN inbound, a VLESS-over-TLS proxy outbound, a direct outbound, and a
 * route whose final target is the proxy.
 */
package com.welnonor.valink

import org.json.JSONArray
import org.json.JSONObject

/**
 * sing-box 配置：VLESS 的 UUID 字节，以及交给核心的 TUN 入站 + VLESS 出站配置。
 */
object BoxConfig {

    private val UUID_TEXT = Regex("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$")

    /** UUID 文本形式的 16 个字节；其它任何输入返回 null。 */
    fun uuidBytes(uuid: String): ByteArray? {
        if (!UUID_TEXT.matches(uuid)) return null
        // After the regex check, removing the dashes leaves exactly 32 hex digits, two per byte; a
        // pair such as ff parses to 255 and toByte stores it as -1.
        val hex = uuid.replace("-", "")
        return ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** TUN 入站全局接管，经 VLESS + TLS 出站到节点；证书按节点指纹固定（为空时按域名校验）。 */
    fun build(host: String, port: Int, uuid: String, fingerprint: String): String {
        // A pin such as "AB:CD ef" normalizes to "abcdef"; only a nonempty result adds insecure
        // and certificate_sha256, and otherwise TLS carries just enabled and server_name.
        val pin = fingerprint.replace(":", "").replace(" ", "").lowercase()
        val tls = JSONObject().put("enabled", true).put("server_name", host)
        if (pin.isNotEmpty()) tls.put("insecure", true).put("certificate_sha256", pin)
        return JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("inbounds", JSONArray().put(JSONObject()
                .put("type", "tun").put("tag", "tun-in")
                .put("address", JSONArray().put("172.19.0.1/30"))
                .put("mtu", 9000).put("auto_route", true).put("dns_server", "1.1.1.1")))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("type", "vless").put("tag", "proxy")
                    .put("server", host).put("server_port", port).put("uuid", uuid).put("tls", tls))
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("final", "proxy").put("auto_detect_interface", true))
            .toString()
    }
}
