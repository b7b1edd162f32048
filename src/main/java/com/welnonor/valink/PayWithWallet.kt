/*
 * Pays an order from the wallet and returns true only when the server reports it paid; a failure
 * goes to one of two callbacks and returns false.
 */
package com.welnonor.valink

suspend fun PlansActivity.payWithWallet(
    orderId: Long,
    onInsufficient: () -> Unit,
    onError: (String?) -> Unit
): Boolean {
    val result = runCatching {
        val obj = CentralApi(this).payOrder(AccountStore.token(), orderId, "wallet")
        val paid = obj.optBoolean("paid", false)
        DiagLog.info("钱包扣款完成：order=$orderId paid=$paid")
        paid
    }
    result.exceptionOrNull()?.let { e ->
        DiagLog.error(getString(R.string.pay_failed) + e.message)
        // An API status of 402 is treated as insufficient balance, and any other exception passes
        // its message on.
        if (e is CentralApi.ApiError && e.status == 402) onInsufficient() else onError(e.message)
    }
    return result.getOrNull() ?: false
}
