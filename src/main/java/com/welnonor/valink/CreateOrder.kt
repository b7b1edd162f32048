/*
 * Creates an order for a plan with the stored account token, logging any failure and returning
 * null instead.
 */
package com.welnonor.valink

suspend fun PlansActivity.createOrder(plan: CentralApi.Plan): CentralApi.Order? {
    val result = runCatching {
        CentralApi(this).createOrder(AccountStore.token(), plan.id)
    }
    result.exceptionOrNull()?.let {
        DiagLog.error(getString(R.string.order_failed) + it.message)
    }
    return result.getOrNull()
}
