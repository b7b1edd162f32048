package com.welnonor.valink

/** 抓取账号状态；失败时返回 null。 */
private suspend fun MainActivity.fetchMe(): CentralApi.UserStatus? =
    runCatching { CentralApi(this).me(AccountStore.token()) }.getOrNull()
