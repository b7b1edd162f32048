package com.welnonor.valink

import org.json.JSONObject

suspend fun PlansActivity.loadWalletStatusRes(): JSONObject? {
    val result = runCatching {
        CentralApi(this).walletBalance(AccountStore.token())
    }
    // Failures are not logged; any exception yields null.
    return result.getOrNull()
}
