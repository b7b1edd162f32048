package com.welnonor.valink

/** 协程内拉套餐 + 账号状态(刷新缓存)；失败返回空列表。 */
suspend fun PlansActivity.fetchPlans(): List<CentralApi.Plan> {
    val result = runCatching {
        val api = CentralApi(this)
        // Status is cached before plans load, so it persists if plans() fails.
        val status = api.me(AccountStore.token())
        AccountStore.saveStatus(status)
        lastStatus = status
        // Disabled plans are dropped.
        api.plans().filter { it.enabled }
    }
    result.exceptionOrNull()?.let {
        DiagLog.error(getString(R.string.load_plans_failed) + it.message)
    }
    return result.getOrNull() ?: emptyList()
}
