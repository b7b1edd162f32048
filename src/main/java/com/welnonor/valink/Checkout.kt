/*
 * Requests direct payment of an existing order on the given channel, returning the server JSON, or
 * null on failure.
 */
package com.welnonor.valink

import org.json.JSONObject

suspend fun PlansActivity.checkout(
    order: CentralApi.Order,
    channel: String,
    subscribe: Boolean,
    setErrText: (String) -> Unit
): JSONObject? {
    val result = runCatching {
        CentralApi(this).payOrder(AccountStore.token(), order.id, channel, subscribe)
    }
    result.exceptionOrNull()?.let {
        // An exception without a message passes empty text.
        setErrText(it.message.orEmpty())
        DiagLog.error("直付下单失败：channel=$channel ${it.message}")
    }
    return result.getOrNull()
}
