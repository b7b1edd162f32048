package com.welnonor.valink

/** Sync the subscriptions in the background. A failure is logged and yields null. */
internal suspend fun MainActivity.countSubscriptions(): Int? = runCatching {
    // Any exception from sync is logged and reported as null.
    SubscriptionSync.sync(this)
}.onFailure {
    DiagLog.warn("自动同步订阅失败：" + it.message)
}.getOrNull()
