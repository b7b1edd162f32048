/*
 * Holds the VPN state, message and active server in volatile fields written only through update,
 * and after each update posts a call to every registered listener on the main thread. update may
 * be called from any thread; because listeners run later and take no arguments, they read the
 * fields when they run, which may already show a later update.
 */
package com.welnonor.valink

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * VPN 运行状态：@Volatile 字段 + 主线程回调。
 */
object VpnState {

    /** 状态，如 disconnected / connected / error */
    @Volatile
    var state: String = "disconnected"
        private set

    /** 连上的节点 id（断开或出错时置空） */
    @Volatile
    var activeServerId: String? = null
        private set

    /** 连上节点的展示名（断开或出错时置空） */
    @Volatile
    var activeServerLabel: String = ""
        private set

    /** 附带的可读信息 */
    @Volatile
    var message: String? = null
        private set

    /** 当前状态快照（同 VpnState.state） */
    fun snapshotState(): String = state

    /**
     * Bound to the main Looper when the object is first initialized.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * CopyOnWriteArraySet allows add or remove during iteration and from other threads; the same
     * lambda instance is kept once, and removal needs that same instance.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun update(newState: String, newMessage: String? = null) {
        // Passes null server fields, so on "connected" the previous id and label are kept.
        update(newState, newMessage, null, null)
    }

    /**
     * 更新状态并广播。
     * serverId/serverLabel 仅在 connected 时刷新（为 null 时保留原值）；disconnected/error 时清空。
     * 回调在主线程触发。
     */
    fun update(newState: String, newMessage: String?, serverId: String?, serverLabel: String?) {
        state = newState
        message = newMessage
        // States other than connected, disconnected or error leave the active server fields
        // untouched.
        when (newState) {
            "connected" -> { activeServerId = serverId ?: activeServerId; activeServerLabel = serverLabel ?: activeServerLabel }
            "disconnected", "error" -> { activeServerId = null; activeServerLabel = "" }
        }
        // Each update posts its own message, so listeners run once per update.
        mainHandler.post { listeners.forEach { it() } }
    }

    /** 注册状态变化回调（在主线程回调） */
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}
