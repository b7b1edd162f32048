package com.welnonor.valink

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import libbox.CommandClient
import libbox.CommandClientHandler
import libbox.CommandClientOptions
import libbox.ConnectionEvents
import libbox.LogIterator
import libbox.OutboundGroupItemIterator
import libbox.OutboundGroupIterator
import libbox.StatusMessage
import libbox.StringIterator

/**
 * Thin Kotlin wrapper around libbox's CommandClient. Subscribes to the sing-box core's log stream
 * so messages emitted from inside the core are mirrored into [DiagLog] under the "CORE" tag.
 *
 * Failures while starting are logged and reset the started flag; failures while stopping are swallowed.
 */
class CoreLogClient(private val context: Context) : CommandClientHandler {

    private var client: CommandClient? = null
    private val started = AtomicBoolean(false)

    fun start() {
        // compareAndSet makes start() idempotent: while a subscription is marked started, a second
        // call returns without creating another client.
        if (!started.compareAndSet(false, true)) return
        try {
            val options = CommandClientOptions().apply {
                // Command 0: the core's log stream
                addCommand(0)
                statusInterval = 1000L
            }
            val c = CommandClient(this, options)
            c.connect()
            // The client is stored only after connect() succeeds, so a failed connect leaves it
            // null and stop() has nothing to disconnect.
            client = c
            DiagLog.info("sing-box 核心日志订阅已建立")
        } catch (e: Throwable) {
            DiagLog.warn("核心日志订阅失败：${e.message ?: e.javaClass.simpleName}")
            // Resetting the flag lets a later start() retry after a failed connect.
            started.set(false)
        }
    }

    fun stop() {
        // Only the call that flips started from true to false disconnects, so repeated stop()
        // calls do nothing.
        if (!started.compareAndSet(true, false)) return
        val c = client
        // The reference is dropped before disconnecting, so it is cleared even if disconnect()
        // throws.
        client = null
        try {
            c?.disconnect()
        } catch (_: Throwable) {}
    }

    override fun connected() {
        DiagLog.info("核心日志通道已连接")
    }

    override fun disconnected(message: String?) {
        DiagLog.warn("核心日志通道断开：${message ?: ""}")
    }

    override fun writeLogs(messageList: LogIterator?) {
        if (messageList == null) return
        while (messageList.hasNext()) {
            val m = messageList.next()
            // Levels 0 and 1 are the most severe ones and get a marked tag
            val tag = when (m.level) {
                0, 1 -> "CORE!"
                else -> "CORE "
            }
            // Entries with a null message are skipped and the loop moves on to the next one.
            val message = m.message ?: continue
            // trim() turns "CORE " into "CORE", so the stored tag is either "CORE!" or "CORE".
            DiagLog.log(tag.trim(), message.trim())
        }
    }

    // No-op stubs for interface methods we don't subscribe to.
    override fun clearLogs() {}
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun updateClashMode(newMode: String?) {}
    override fun writeConnectionEvents(events: ConnectionEvents?) {}
    override fun writeGroups(message: OutboundGroupIterator?) {}
    override fun writeOutbounds(message: OutboundGroupItemIterator?) {}
    override fun writeStatus(message: StatusMessage?) {}
}
