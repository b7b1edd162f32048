/*
 * Turns a password change into a result value: null means success, and any caught throwable is
 * logged and returned to the caller.
 */
package com.welnonor.valink

/** 在 IO 线程提交改密，返回错误信息或 null。 */
internal fun PlansActivity.tryChangePassword(oldPwd: String, newPwd: String): Throwable? = try {
    CentralApi(this).changePassword(AccountStore.token(), oldPwd, newPwd)
    null
} catch (e: Throwable) {
    DiagLog.warn("修改密码失败：${e.message}")
    e
}
