package com.welnonor.valink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlansActivity.changePassword(oldPwd: String, newPwd: String) {
    // Runs on IO; the toasts below resume on the caller's dispatcher.
    val error = withContext(Dispatchers.IO) { tryChangePassword(oldPwd, newPwd) }
    if (error == null) toast(getString(R.string.password_changed))
    else toast(getString(R.string.password_change_failed, error.message ?: ""))
}
