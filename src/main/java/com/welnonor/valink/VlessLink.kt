package com.welnonor.valink

import java.net.URLDecoder

/**
 * 解析 vless:// 分享链接为 Server。
 *
 * 支持格式：
 *   vless://<uuid>@<host>:<port>?...#<备注>
 * 例：vless://xxxx-uuid@203.0.113.4:443?security=reality&sni=...#美国01
 * IPv6：vless://uuid@[2001:db8::1]:443#name
 *
 * 只取 uuid + host + port + 备注；查询参数不解析。
 *
 * 输入不可信：格式不对返回 null，不抛异常。
 */
object VlessLink {

    private const val PREFIX = "vless://"

    /** @return 解析出的节点；格式不对返回 null（不抛异常） */
    fun parse(input: String): ServerStore.Server? = runCatching { parse0(input) }.getOrNull()

    private fun parse0(input: String): ServerStore.Server? {
        val text = input.trim()
        if (!text.startsWith(PREFIX)) return null

        // 备注在 #后
        val hashIdx = text.indexOf('#')
        // URL 解码备注；畸形编码时保留原串
        fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrElse { s }
        // Example: "#US%2001" gives name "US 01"; URLDecoder also turns + into a space.
        val name = if (hashIdx != -1) dec(text.substring(hashIdx + 1)) else ""

        // 去掉 #备注 和 ?查询
        val core = if (hashIdx == -1) text.substring(PREFIX.length) else text.substring(PREFIX.length, hashIdx)
        val hasQuery = core.indexOf('?') != -1
        val noQuery = if (hasQuery) core.substring(0, core.indexOf('?')) else core

        // <uuid>@<host>:<port>  —— 用 lastIndexOf('@') 而非首个
        val at = noQuery.lastIndexOf('@')
        if (at == -1) return null
        val uuid = noQuery.substring(0, at)
        val hostPort = noQuery.substring(at + 1)

        // host:port（支持 [IPv6]:port；IPv6 无端口时默认 443）
        val host: String
        val port: Int
        if (hostPort.startsWith("[")) {
            val rb = hostPort.indexOf(']')
            if (rb == -1) return null
            host = hostPort.substring(1, rb)
            // "[2001:db8::1]:8443" gives host "2001:db8::1" and port 8443; "[::1]" with no colon
            // after ] gives port 443.
            port = if (hostPort.indexOf(':', rb) == -1) {
                443
            } else {
                // A non-numeric port becomes 0, which the range check below rejects.
                hostPort.substring(hostPort.indexOf(':', rb) + 1).toIntOrNull() ?: 0
            }
        } else {
            val colon = hostPort.lastIndexOf(':')
            if (colon == -1) return null
            host = hostPort.substring(0, colon)
            port = hostPort.substring(colon + 1).toIntOrNull() ?: 0
        }

        // The uuid is only checked for being non-empty here.
        if (uuid.isEmpty() || host.isEmpty() || port !in 1..65535) return null

        return ServerStore.Server(
            id = "import-${System.currentTimeMillis()}",
            name = name,
            host = host,
            port = port,
            uuid = uuid,
        )
    }
}
