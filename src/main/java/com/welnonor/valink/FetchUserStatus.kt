package com.welnonor.valink

/** Fetch the user's status and persist it. A failure is logged and yields null. */
internal suspend fun MainActivity.fetchStatus(): CentralApi.UserStatus? = runCatching {
    // Status is saved only after me succeeds, and a throwing save also yields null.
    CentralApi(this).me(AccountStore.token()).also { AccountStore.saveStatus(it) }
}.onFailure {
    DiagLog.warn(getString(R.string.plan_check_failed) + it.message)
}.getOrNull()
