/*
 * Creates an order for the plan and returns it, with no checkout step here; a failure is logged
 * and yields null.
 */
package com.welnonor.valink

suspend fun PlansActivity.createOrderAndCheckoutOrderRes(plan: CentralApi.Plan): CentralApi.Order? {
    val result = runCatching {
        CentralApi(this).createOrder(AccountStore.token(), plan.id)
    }
    result.exceptionOrNull()?.let {
        DiagLog.error(getString(R.string.order_failed) + it.message)
    }
    return result.getOrNull()
}
