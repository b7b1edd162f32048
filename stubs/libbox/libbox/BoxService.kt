// Stand-in for the sing-box core's gomobile API (package libbox): no proxy engine, only the core's
// start and close as the platform sees them. start() reads the TUN inbound and the outbounds of the
// config, calls the platform back as a core does (openTun, the default-interface monitor,
// getInterfaces, autoDetectInterfaceControl) and keeps a log line of each step; close() undoes it.
package libbox

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class BoxService(private val config: String, private val platform: PlatformInterface) {
    private var monitor: InterfaceUpdateListener? = null

    fun start() {
        val json = JSONObject(config)
        val inbounds = json.optJSONArray("inbounds")
        val tun = (0 until (inbounds?.length() ?: 0)).map { inbounds!!.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "tun" } ?: throw IllegalArgumentException("no tun inbound")
        val addresses = tun.optJSONArray("address")
        val routes = if (tun.optBoolean("auto_route")) listOf("0.0.0.0/0") else emptyList()
        val options = TunOptions(
            tun.optInt("mtu", 1500),
            Strings((0 until (addresses?.length() ?: 0)).map { addresses!!.getString(it) }),
            Strings(routes),
            tun.optString("dns_server"),
        )
        val fd = platform.openTun(options)
        log(2, "inbound/tun[${tun.optString("tag")}]: started, fd=$fd, mtu=${options.mtu}")
        monitor = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
                log(2, "default interface: $interfaceName (index $interfaceIndex)")
            }
        }.also { platform.startDefaultInterfaceMonitor(it) }
        var count = 0
        val interfaces = platform.getInterfaces()
        while (interfaces.hasNext()) { interfaces.next(); count++ }
        log(2, "network: $count interfaces")
        val outbounds = json.optJSONArray("outbounds")
        for (i in 0 until (outbounds?.length() ?: 0)) {
            val o = outbounds!!.getJSONObject(i)
            // The stand-in opens no sockets of its own; the descriptor it controls is the TUN's.
            if (platform.usePlatformAutoDetectInterfaceControl()) platform.autoDetectInterfaceControl(fd)
            log(2, "outbound/${o.optString("type")}[${o.optString("tag")}]: ${o.optString("server")}:${o.optInt("server_port")}")
        }
        running = true
        log(2, "sing-box started")
    }

    fun close() {
        monitor?.let { platform.closeDefaultInterfaceMonitor(it) }
        monitor = null
        log(2, "sing-box closed")
        running = false
        subscribers.forEach { it.disconnected("service closed") }
        subscribers.clear()
    }

    private class Strings(private val items: List<String>) : StringIterator {
        private val it = items.iterator()
        override fun len(): Int = items.size
        override fun hasNext(): Boolean = it.hasNext()
        override fun next(): String = it.next()
    }

    companion object {
        @Volatile var running = false
            private set
        private val lines = CopyOnWriteArrayList<LogEntry>()
        private val subscribers = CopyOnWriteArrayList<CommandClientHandler>()

        private fun log(level: Int, message: String) {
            val entry = LogEntry(level, message)
            lines += entry
            subscribers.forEach { it.writeLogs(LogIterator(listOf(entry).iterator())) }
        }

        internal fun subscribe(handler: CommandClientHandler) {
            handler.writeLogs(LogIterator(lines.toList().iterator()))
            subscribers += handler
        }

        internal fun unsubscribe(handler: CommandClientHandler) {
            subscribers -= handler
        }
    }
}
