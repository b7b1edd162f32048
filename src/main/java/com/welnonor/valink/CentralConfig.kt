/*
 * Recomputes the candidate list on each access from the valink.central property or DEFAULT,
 * trimming spaces and trailing slashes and dropping empty entries.
 */
package com.welnonor.valink

/**
 * 中心服务器地址。
 *
 * 默认地址是占位符；系统属性 valink.central（逗号分隔的多个地址）指向实际的中心，
 * 例如本机的中心替身 http://127.0.0.1:端口。
 */
object CentralConfig {

    private const val DEFAULT = "https://usercenter.example"

    /** CentralApi 依次尝试的地址（不带末尾斜杠）。 */
    val candidates: List<String>
        get() = (System.getProperty("valink.central") ?: DEFAULT)
            .split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
}
