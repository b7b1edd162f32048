/*
 * Fetches the wallet balance JSON, returning null on any failure without logging it.
 */
package com.welnonor.valink

import org.json.JSONObject

suspend fun PlansActivity.fetchWallet(): JSONObject? {
    val result = runCatching {
        CentralApi(this).walletBalance(AccountStore.token())
    }
    return result.getOrNull()
}
