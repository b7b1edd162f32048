// Stand-in for a VLESS node: TLS on 127.0.0.1 with a self-signed certificate made at start.
// It reads the VLESS request VlessProbe writes, closes without a byte for a uuid that is not a
// paid account's, and otherwise answers version 0 with no addons and relays the stream to the
// requested destination, or to `relayTo` where that is set.
package stubs

import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * Serves VLESS over TLS with a key pair that keytool makes once and reuses from workDir on later
 * runs; start runs an accept loop with one daemon thread per connection, and stop ends that loop
 * by closing the server socket. Only command 1 (TCP) is relayed: requests for UDP (2) or mux (3),
 * which VLESS servers also carry, are closed, and addon bytes are skipped unread.
 */
class NodeStandIn(
    private val isAllowed: (String) -> Boolean,
    private val relayTo: InetSocketAddress? = null,
    workDir: File = File("target/stand-in"),
) {
    private val server: SSLServerSocket
    /** SHA-256 of the certificate, lower-case hex, as VlessProbe computes it. */
    val fingerprint: String
    val port: Int get() = server.localPort

    init {
        workDir.mkdirs()
        val store = File(workDir, "node.p12")
        if (!store.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "node", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.path,
                "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
            check(p.waitFor() == 0) { "keytool failed: $out" }
        }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        fingerprint = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("node").encoded)
            .joinToString("") { "%02x".format(it) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = ctx.serverSocketFactory.createServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1")) as SSLServerSocket
    }

    fun start(): NodeStandIn = apply {
        thread(isDaemon = true, name = "node-stand-in") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(client) }; runCatching { client.close() } }
            }
        }
    }

    fun stop() = server.close()

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        if (input.readUnsignedByte() != 0) return
        val id = ByteArray(16).also { input.readFully(it) }
        input.skipBytes(input.readUnsignedByte())
        val command = input.readUnsignedByte()
        val port = input.readUnsignedShort()
        val host = when (input.readUnsignedByte()) {
            1 -> ByteArray(4).also { input.readFully(it) }.joinToString(".") { (it.toInt() and 0xff).toString() }
            2 -> ByteArray(input.readUnsignedByte()).also { input.readFully(it) }.toString(Charsets.US_ASCII)
            3 -> java.net.InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            else -> return
        }
        val bb = ByteBuffer.wrap(id)
        val uuid = UUID(bb.long, bb.long).toString()
        if (command != 1 || !isAllowed(uuid)) return
        val target = Socket()
        target.connect(relayTo ?: InetSocketAddress(host, port), 10_000)
        client.getOutputStream().apply { write(byteArrayOf(0, 0)); flush() }
        target.use {
            val up = thread(isDaemon = true) { pipe(input, it.getOutputStream()); runCatching { it.shutdownOutput() } }
            pipe(it.getInputStream(), client.getOutputStream())
            up.join(1000)
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) = runCatching {
        val buf = ByteArray(8192)
        while (true) {
            val n = from.read(buf)
            if (n < 0) break
            to.write(buf, 0, n); to.flush()
        }
    }

    private companion object { const val PASS = "stand-in" }
}
