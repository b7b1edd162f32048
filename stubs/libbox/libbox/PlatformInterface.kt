// Stand-in for the sing-box core's gomobile API (package libbox), which no registry serves:
// the platform callbacks the core calls, and the types they name, as LianLianPlatform uses them.
package libbox

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun sendNotification(notification: Notification)
    fun checkPlatformShell()
    fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession
    fun lookupUser(username: String): PlatformUser
    fun useProcFS(): Boolean
    fun lookupSFTPServer(): String
    fun localDNSTransport(): LocalDNSTransport?
    fun tailscaleHostname(): String
    fun readSystemSSHHostKey(): String
    fun createBridge(options: BridgeOptions): BridgeSession
    fun readWIFIState(): WIFIState?
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun cancelNotification(identifier: String, typeID: Int)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun underNetworkExtension(): Boolean
    fun usePlatformBridge(): Boolean
    fun usePlatformShell(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun registerMyInterface(name: String?)
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var mtu: Int = 0
    var type: Int = 0
    var flags: Int = 0
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var metered: Boolean = false
}

class ConnectionOwner {
    var userId: Int = 0
    var userName: String = ""
}

/** What the core asks the platform's TUN to be: addresses and routes as "ip/prefix". */
class TunOptions(val mtu: Int, val address: StringIterator, val route: StringIterator, val dnsServer: String)

class Notification(val typeName: String, val title: String)

interface PlatformUser
interface ShellSession
/**
 * LocalDNSTransport declares nothing in this stub, while the libbox interface has lookup and
 * exchange methods that the core calls to resolve names through the platform.
 */
interface LocalDNSTransport
interface BridgeOptions
interface BridgeSession
/**
 * WIFIState has no members in this stub, while in libbox it is a struct carrying the network's
 * SSID and BSSID.
 */
interface WIFIState
interface NeighborUpdateListener
