/*
 * Refreshes the saved account status and, when needed, the subscription; any thrown error becomes
 * a logged, failed Result.
 */
package com.welnonor.valink

internal suspend fun MainActivity.refreshCachedStatus(): Result<Unit> = runCatching {
    val status = CentralApi(this).me(AccountStore.token())
    // Saving before the sync means a failing subscription sync still leaves the new status cached.
    AccountStore.saveStatus(status)
    // 本地没有订阅导入的 sub- 节点时，静默补拉一次订阅。
    val localNodes = ServerStore.servers
    if (localNodes.none { it.id.startsWith("sub-") }) {
        SubscriptionSync.sync(this@refreshCachedStatus)
    }
}.onFailure { DiagLog.warn("刷新账号状态失败：${it.message}") }
