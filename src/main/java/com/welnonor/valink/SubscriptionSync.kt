/*
 * Fetches the subscription ciphertext from the central API with the logged-in token, decrypts it
 * locally with the user's share key through SubCrypto.decrypt, parses the JSON into servers and
 * hands the whole list to ServerStore.replaceSubscription. A missing token, a bad frame, a wrong
 * key or unparsable JSON throws before replaceSubscription is reached.
 */
package com.welnonor.valink

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 拉取并解密中心订阅，写入 ServerStore（sub- 前缀节点）。
 */
object SubscriptionSync {

    /** @return 成功同步的节点数；失败抛异常 */
    fun sync(context: Context): Int {
        val token = AccountStore.token()
        // An empty token ends the sync with IllegalArgumentException before any network call.
        require(token.isNotEmpty()) { "未登录" }
        val api = CentralApi(context)
        val ciphertext = api.subscriptionCiphertext(token)          // 服务端只下发密文
        val plaintext = SubCrypto.decrypt(AccountStore.shareKey(), ciphertext) // 本地用用户密钥解密
        val nodes = parseServers(plaintext)
        ServerStore.replaceSubscription(nodes)
        DiagLog.info("订阅已同步：${nodes.size} 个节点")
        return nodes.size
    }

    /** 解析解密后的节点 JSON；无效节点跳过 */
    fun parseServers(plaintext: String): List<ServerStore.Server> {
        // A missing or non-array "servers" key yields an empty list, which still replaces the
        // subscription.
        val arr = JSONObject(plaintext).optJSONArray("servers") ?: JSONArray()
        val out = ArrayList<ServerStore.Server>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val host = o.optString("host")
            val port = o.optInt("port")
            val uuid = o.optString("uuid")
            // optInt gives 0 for a missing port, so such entries fail the 1..65535 check and are
            // skipped, as are entries with an empty host or a uuid BoxConfig.uuidBytes rejects.
            if (host.isEmpty() || port !in 1..65535 || BoxConfig.uuidBytes(uuid) == null) continue
            val name = o.optString("name")
            // Example: no id, host "a.com", port 443 gives id "sub-a.com-443"; a blank region
            // falls back to name.
            out.add(ServerStore.Server(
                id = "sub-" + o.optString("id").ifBlank { "$host-$port" },
                name = name,
                region = o.optString("region").ifBlank { name },
                host = host,
                port = port,
                uuid = uuid,
                fingerprint = o.optString("fingerprint"),   // 可能为空
            ))
        }
        return out
    }
}
