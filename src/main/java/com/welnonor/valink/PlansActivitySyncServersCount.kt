/*
 * Runs a subscription sync and returns its count, logging any throwable and returning null instead
 * of letting it escape.
 */
package com.welnonor.valink

/** 同步订阅，返回服务器数或 null（失败；失败信息通过诊断日志）。 */
internal fun PlansActivity.syncedCount(): Int? = try {
    SubscriptionSync.sync(this)
} catch (e: Throwable) {
    DiagLog.error(getString(R.string.sync_failed) + e.message)
    null
}
