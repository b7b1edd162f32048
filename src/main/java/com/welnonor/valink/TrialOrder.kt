/*
 * Creates a free-trial order tied to this device's id, logging a failure but returning the whole
 * Result so callers see the exception.
 */
package com.welnonor.valink

suspend fun PlansActivity.trialOrder(plan: CentralApi.Plan): Result<CentralApi.Order> {
    val result = runCatching {
        CentralApi(this).createOrder(AccountStore.token(), plan.id, DeviceId.get(this))
    }
    result.exceptionOrNull()?.let {
        DiagLog.error("领取免费体验失败：${it.message}")
    }
    return result
}
