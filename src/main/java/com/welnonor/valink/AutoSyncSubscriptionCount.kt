package com.welnonor.valink

/** Sync the subscriptions in the background. A failure is logged and yields null. */
private suspend fun MainActivity.autoSyncSubscriptionCount(): Int? = runCatching {
    // Any exception from sync is logged and reported as null.
    SubscriptionSync.sync(this)
}.onFailure {
    DiagLog.warn("自动同步订阅失败：" + it.message)
}.getOrNull()
