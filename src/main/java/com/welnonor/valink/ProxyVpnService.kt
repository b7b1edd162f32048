/*
 * Each start command builds the core from intent extras, and every stop or destruction releases
 * core, log client, platform and TUN through stopCore. Every outcome, whether connected,
 * disconnected or error, goes to VpnState. The four fields describe the current run only and are
 * null between runs.
 */
package com.welnonor.valink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import libbox.BoxService
import libbox.TunOptions

/**
 * VPN 服务：前台运行 sing-box 核心，TUN 由 [LianLianPlatform] 回调 [openTun] 建立，核心日志经
 * [CoreLogClient] 写入 DiagLog，状态经 [VpnState] 上报。
 */
class ProxyVpnService : VpnService() {

    private var platform: LianLianPlatform? = null
    private var box: BoxService? = null
    private var logClient: CoreLogClient? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is handled before startForeground, so a stop request never posts the notification;
        // START_NOT_STICKY keeps the system from recreating the service on its own after it is
        // killed.
        if (intent?.action == ACTION_STOP) {
            stopCore()
            VpnState.update("disconnected")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Missing extras fall back to an empty string or port 0, and the config is built from them
        // regardless.
        val host = intent?.getStringExtra("host").orEmpty()
        val port = intent?.getIntExtra("port", 0) ?: 0
        val uuid = intent?.getStringExtra("uuid").orEmpty()
        val name = intent?.getStringExtra("name").orEmpty()
        // The notification goes up before any core work, so it exists on both the success and the
        // failure path until one of them removes it.
        startForeground(NOTIFICATION_ID, notification(name))
        try {
            // Stopping first lets a repeated start command replace a running core instead of
            // leaving the old one open.
            stopCore()
            val p = LianLianPlatform(this).also { it.attachService(this) }
            platform = p
            box = BoxService(BoxConfig.build(host, port, uuid, intent?.getStringExtra("fingerprint").orEmpty()), p)
                .also { it.start() }
            logClient = CoreLogClient(this).also { it.start() }
            // 启动的节点即 ServerStore 中 host/port/uuid 相同者，隐藏它时据此断开。
            val serverId = ServerStore.servers.firstOrNull { it.host == host && it.port == port && it.uuid == uuid }?.id
                ?: ServerStore.selectedId
            VpnState.update("connected", getString(R.string.status_connected, name), serverId, name)
            DiagLog.info("VPN 已连接：$host:$port")
        } catch (e: Throwable) {
            // An exception without a message is reported by its class name, so the error state
            // still carries a text.
            val msg = e.message ?: e.javaClass.simpleName
            DiagLog.error("VPN 启动失败：$msg")
            stopCore()
            VpnState.update("error", msg)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /** 按核心给出的地址、路由、MTU、DNS 建立 TUN，返回其文件描述符。 */
    fun openTun(options: TunOptions): Int {
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(options.mtu)
        while (options.address.hasNext()) {
            val (ip, prefix) = options.address.next().split("/")
            builder.addAddress(InetAddress.getByName(ip), prefix.toInt())
        }
        while (options.route.hasNext()) {
            val (ip, prefix) = options.route.next().split("/")
            builder.addRoute(InetAddress.getByName(ip), prefix.toInt())
        }
        if (options.dnsServer.isNotEmpty()) builder.addDnsServer(InetAddress.getByName(options.dnsServer))
        // A null from establish becomes an exception carrying the permission text.
        val pfd = builder.establish() ?: throw IllegalStateException(getString(R.string.vpn_permission_denied))
        tun = pfd
        return pfd.fd
    }

    /**
     * Each step nulls its field, so stopCore can run repeatedly; close failures of the core and
     * the TUN are swallowed so the remaining steps still run.
     */
    private fun stopCore() {
        logClient?.stop()
        logClient = null
        runCatching { box?.close() }
        box = null
        platform?.detachService(this)
        platform = null
        runCatching { tun?.close() }
        tun = null
    }

    private fun notification(name: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(name)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "com.welnonor.valink.action.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
    }
}
