/*
 * Asks the server to refresh an order's payment state, returning its JSON, or null with the error
 * logged.
 */
package com.welnonor.valink

import org.json.JSONObject

suspend fun PlansActivity.fetchCheckoutStatus(orderId: Long): JSONObject? {
    val result = runCatching {
        CentralApi(this).refreshOrder(AccountStore.token(), orderId)
    }
    result.exceptionOrNull()?.let {
        DiagLog.error("核对直付订单失败：${it.message}")
    }
    return result.getOrNull()
}
