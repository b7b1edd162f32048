// Starts the central and node stand-ins on 127.0.0.1 and points CentralConfig's setting
// (system property valink.central) at the central one. The node relays to the central stand-in,
// this machine's local HTTP server, so a probe through it reads an HTTP status line.
package stubs

import java.net.InetSocketAddress

object StandIns {
    val central: CentralStandIn by lazy {
        CentralStandIn().start().also { c ->
            val node = NodeStandIn(c::isAllowed, InetSocketAddress("127.0.0.1", java.net.URI(c.base).port)).start()
            this.node = node
            c.node = Triple("127.0.0.1", node.port, node.fingerprint)
            System.setProperty("valink.central", c.base)
        }
    }
    var node: NodeStandIn? = null
        private set

    fun stop() {
        node?.stop()
        central.stop()
    }
}
