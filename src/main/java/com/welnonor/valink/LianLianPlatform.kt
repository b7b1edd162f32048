/*
 * Implements the libbox PlatformInterface on Android. It hands TUN creation and socket protection
 * to an attached ProxyVpnService, looks up connection owners through ConnectivityManager, and
 * gives the core the current default uplink and a list of the interfaces that are up.
 * attachService must run before openTun. startDefaultInterfaceMonitor stores a listener and
 * registers networkCallback, and every callback and retry goes through notifyDefaultInterface,
 * which reports name, index and metering flags to that listener. Unsupported features either throw
 * through error or return null, false or nothing.
 */
package com.welnonor.valink

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.system.OsConstants
import android.util.Log

import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface

import libbox.BridgeOptions
import libbox.BridgeSession
import libbox.ConnectionOwner
import libbox.InterfaceUpdateListener
import libbox.LocalDNSTransport
import libbox.NeighborUpdateListener
import libbox.NetworkInterfaceIterator
import libbox.Notification
import libbox.PlatformInterface
import libbox.PlatformUser
import libbox.ShellSession
import libbox.StringIterator
import libbox.TunOptions
import libbox.WIFIState

/**
 * Android 平台桥接：sing-box core 通过这些回调把 TUN 文件描述符交给 [ProxyVpnService]，
 * 并接收底层网络接口/默认网络的变化通知。
 */
class LianLianPlatform(context: Context) : PlatformInterface {

    /**
     * Only the application context is kept, so this object does not depend on the lifetime of the
     * Context passed in.
     */
    private val appContext = context.applicationContext
    private val connectivity =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Stays null until attachService runs; while it is null, openTun throws and
     * autoDetectInterfaceControl does nothing.
     */
    private var vpnService: ProxyVpnService? = null

    // 默认网络变化时，主动通知 sing-box 当前上行接口，帮助它及时重绑出站
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Availability and loss allow 10 retries, so a new network whose interface is not visible
        // yet is polled for about one second; capability changes get a single retry through the
        // default argument.
        override fun onAvailable(network: Network) = notifyDefaultInterface(10)
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            notifyDefaultInterface()
        override fun onLost(network: Network) = notifyDefaultInterface(10)
    }

    fun attachService(service: ProxyVpnService) {
        vpnService = service
    }

    fun detachService(service: ProxyVpnService) {
        // The identity check stops a stale service that detaches late from clearing a newer
        // service that is already attached.
        if (vpnService === service) vpnService = null
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // Without an attached service the descriptor is left as is and no error is raised.
        vpnService?.protect(fd)
    }

    override fun openTun(options: TunOptions): Int {
        // error throws IllegalStateException, which reaches libbox as a failed TUN open.
        val service = vpnService ?: error("android: vpn service not attached")
        return service.openTun(options)
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        val src = InetSocketAddress(sourceAddress, sourcePort)
        val dst = InetSocketAddress(destinationAddress, destinationPort)
        val uid = connectivity.getConnectionOwnerUid(ipProtocol, src, dst)
        // INVALID_UID is the ConnectivityManager value for an unknown owner. It becomes an exception
        // for the caller.
        if (uid == Process.INVALID_UID) error("connection owner not found")
        return ConnectionOwner().apply {
            userId = uid
            // The first package of the UID names the owner; a UID with no packages gives an empty
            // name.
            userName = appContext.packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""
        }
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The listener is stored before registering, so callbacks that fire during registration
        // already find it.
        listenerRef = listener
        runCatching {
            // 用 Handler(main) 注册，保证 onAvailable/onLost 等回调也在主线程调 sing-box 的
            // updateDefaultInterface（与下面 notify 一致）。
            connectivity.registerDefaultNetworkCallback(networkCallback, Handler(Looper.getMainLooper()))
        }.onFailure {
            // A failed registration is only logged; the direct notify below still reports the
            // interface once.
            DiagLog.warn("注册默认网络回调失败：${it.message ?: it.javaClass.simpleName}")
        }
        // Reports the current uplink right away instead of waiting for the first callback.
        notifyDefaultInterface(10)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Unregister errors are swallowed, including when registration had failed. Clearing
        // listenerRef makes pending retries and late callbacks return early.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        listenerRef = null
    }

    // 上次上报的默认接口 (名, 索引)，仅在变化时记日志。
    @Volatile private var lastInterfaceName: String? = null
    @Volatile private var lastInterfaceIndex = -1

    /**
     * retries counts the extra attempts left. With the default of 1, a failed pass posts one more
     * attempt with 0, and that attempt does not post again.
     */
    private fun notifyDefaultInterface(retries: Int = 1) {
        val listener = listenerRef ?: return
        try {
            val network = connectivity.activeNetwork
            if (network == null) {
                // With no active network, another attempt is queued while retries remain, and this
                // pass ends without reporting.
                if (retries > 0) retryLater(retries) ; return
            }
            val link = connectivity.getLinkProperties(network)
            val ifaceName = link?.interfaceName
            val iface = ifaceName?.let { runCatching { NetworkInterface.getByName(it) }.getOrNull() }
            // Names starting with tun are rejected so the VPN's own interface is never reported as
            // the uplink. A name that NetworkInterface cannot resolve also counts as not ready.
            if (ifaceName.isNullOrEmpty() || ifaceName.startsWith("tun") || iface == null) {
                if (retries > 0) retryLater(retries)
                return
            }
            val caps = connectivity.getNetworkCapabilities(network)
            // Missing capabilities count as expensive and constrained. For example, Wi-Fi with
            // NOT_METERED and NOT_RESTRICTED gives false and false, while typical cellular without
            // NOT_METERED gives expensive true.
            val expensive = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
            val constrained = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) != true
            val idx = iface.index
            // 切换后跟踪当前接口（含索引变化），日志改动时才记一次，避免重试刷屏。
            if (ifaceName != lastInterfaceName || idx != lastInterfaceIndex) {
                DiagLog.info("默认网络接口：$ifaceName (index=$idx)")
                lastInterfaceName = ifaceName
                lastInterfaceIndex = idx
            }
            // The listener is called on every successful pass, even when nothing changed; only the
            // log line is deduplicated.
            listener.updateDefaultInterface(ifaceName, idx, expensive, constrained)
        } catch (e: Exception) {
            // Exceptions are logged and end this chain: no further retry is queued.
            Log.w(TAG, "notify default interface failed", e)
        }
    }

    private fun retryLater(retries: Int) {
        // Each retry runs on the main looper 100 ms later with one fewer retry. Starting from 10,
        // the chain ends after at most 10 reposts.
        Handler(Looper.getMainLooper()).postDelayed({ notifyDefaultInterface(retries - 1) }, 100)
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val result = mutableListOf<libbox.NetworkInterface>()
        // A throwing or null enumeration leaves the list empty, so libbox sees no interfaces
        // rather than an exception.
        val all = runCatching { NetworkInterface.getNetworkInterfaces() }.getOrNull()
        if (all == null) {
            DiagLog.warn("getNetworkInterfaces() 返回 null，接口列表为空")
        } else {
            for (ni in all) {
                // return@runCatching skips only the current interface, and an exception here also
                // drops just that one entry.
                runCatching {
                    val name = ni.name ?: return@runCatching
                    val index = ni.index
                    // Interfaces that are down are never reported.
                    if (!ni.isUp) return@runCatching
                    val info = libbox.NetworkInterface().apply {
                        this.name = name
                        this.index = index
                        // MTU 读取失败时兜默认 1500，避免整条被丢。
                        mtu = runCatching { ni.mtu }.getOrDefault(1500)
                        // 0 = Wi-Fi，1 = 蜂窝，2 = 以太网，3 = 其他
                        type = when {
                            // Classified by name prefix only, for example wlan0 gives 0,
                            // rmnet_data0 or ccmni1 gives 1, eth0 gives 2, and lo or tun0 gives 3.
                            name.startsWith("wlan") -> 0
                            name.startsWith("rmnet") || name.startsWith("ccmni") -> 1
                            name.startsWith("eth") -> 2
                            else -> 3
                        }
                        // Every reported interface already passed isUp, so UP and RUNNING are
                        // always set; loopback and multicast are added only when detected.
                        var bits = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                        if (ni.isLoopback) bits = bits or OsConstants.IFF_LOOPBACK
                        // 单个探测可能抛，兜默认 false。
                        val multicast = runCatching { ni.supportsMulticast() }.getOrDefault(false)
                        if (multicast) bits = bits or OsConstants.IFF_MULTICAST
                        flags = bits
                        // interfaceAddresses 偶发异常时退回空列表。
                        val addresses = runCatching {
                            ni.interfaceAddresses.orEmpty().mapNotNull { addr ->
                                val host = when (val a = addr.address) {
                                    is Inet6Address -> Inet6Address.getByAddress(null, a.address, -1).hostAddress
                                    else -> a?.hostAddress
                                }?.substringBefore('%')
                                host?.let { "$it/${addr.networkPrefixLength.toInt()}" }
                            }
                        }.getOrDefault(emptyList())
                        this.addresses = StringArray(addresses.iterator())
                        // No DNS servers are reported, and every interface is marked not metered,
                        // whatever its type.
                        dnsServer = StringArray(emptyList<String>().iterator())
                        metered = false
                    }
                    result.add(info)
                }  // 单接口采集异常跳过，别带崩整条接口迭代
            }
        }
        lastInterfaceCount = result.size
        return InterfaceArray(result.iterator())
    }

    override fun sendNotification(notification: Notification) {
        // libbox notifications are only written to logcat; no system notification is shown.
        Log.i(TAG, "libbox notification: ${notification.typeName} ${notification.title}")
    }

    /**
     * Shell, user lookup, SFTP, SSH host key and bridge requests throw; the remaining unused hooks
     * return null or false, or do nothing.
     */
    override fun checkPlatformShell() = error("not supported")
    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession = error("not supported")
    override fun lookupUser(username: String): PlatformUser = error("not supported")
    override fun useProcFS() = false
    override fun lookupSFTPServer(): String = error("not supported")
    override fun localDNSTransport(): LocalDNSTransport? = null
    /**
     * The device model string is used as the hostname.
     */
    override fun tailscaleHostname(): String = Build.MODEL
    override fun readSystemSSHHostKey() = error("not supported")
    override fun createBridge(options: BridgeOptions): BridgeSession = error("not supported")
    override fun readWIFIState(): WIFIState? = null
    override fun includeAllNetworks() = false
    override fun clearDNSCache() {}
    override fun cancelNotification(identifier: String, typeID: Int) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun underNetworkExtension() = false
    override fun usePlatformBridge() = false
    override fun usePlatformShell() = false
    /**
     * Returning true makes libbox send socket descriptors to autoDetectInterfaceControl for
     * protection.
     */
    override fun usePlatformAutoDetectInterfaceControl() = true
    override fun registerMyInterface(name: String?) {}

    /**
     * Wraps a single-pass iterator for libbox; once consumed it cannot be rewound.
     */
    private class InterfaceArray(private val iterator: Iterator<libbox.NetworkInterface>) :
        NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): libbox.NetworkInterface = iterator.next()
    }

    /**
     * Wraps a single-pass iterator over strings, used for addresses and DNS servers.
     */
    private class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun len(): Int = 0
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    /**
     * Written by the monitor start and close calls and read by main-looper callbacks and retries,
     * so it is volatile to keep every thread seeing the latest value.
     */
    @Volatile private var listenerRef: InterfaceUpdateListener? = null

    @Volatile private var lastInterfaceCount = -1

    companion object {
        private const val TAG = "LianLianPlatform"
    }
}
