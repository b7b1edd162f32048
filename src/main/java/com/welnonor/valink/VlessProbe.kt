/*
 * Runs a one-shot diagnostic against a VLESS server. connect opens a TLS socket, pinned to a
 * SHA-256 certificate fingerprint when one is given, or checked against the system trust store and
 * host name when none is. test then sends a VLESS request for example.com port 80, reads the
 * two-byte reply, tunnels an HTTP/1.0 GET and checks that the answer begins with "HTTP/". Every
 * outcome, including exceptions, becomes a Result with a user-facing message. sha256Fingerprint is
 * shared by test and PinningTrustManager, so both compare the same lowercase hex form.
 */
package com.welnonor.valink

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * 自带诊断：直连 VLESS 服务器做一次真实握手 —— TLS 拨号(校验证书指纹) →
 * 发送 VLESS 请求头 → 读取服务器响应 → 通过代理抓取 http://example.com 验证外网连通。
 * 服务器在 VLESS 认证失败时不回任何字节，因此能读到版本响应即可确认认证通过、代理可用。
 */
object VlessProbe {

    /**
     * ok is true only when the HTTP check passes. authenticated is set once the VLESS reply has
     * arrived. latencyMs is filled only from that point on.
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val latencyMs: Long? = null,
        val authenticated: Boolean = false,
        val fingerprint: String = "",
        val certificateBase64: String = "",
    )

    private const val CMD_TCP = 1
    private const val ATYP_DOMAIN = 2

    fun test(
        host: String,
        port: Int,
        uuid: String,
        fingerprint: String,
        timeoutMs: Int = 10_000,
    ): Result {
        // A null from BoxConfig.uuidBytes ends the probe before any network access.
        val uuidBytes = BoxConfig.uuidBytes(uuid)
            ?: return Result(false, "节点配置无效，请重新同步订阅")

        // Normalises the pin so "AB:CD ef" becomes "abcdef", matching sha256Fingerprint output. An
        // empty result disables pinning in connect.
        val expected = fingerprint.replace(":", "").replace(" ", "").lowercase()
        val start = System.currentTimeMillis()

        // These are declared outside the try so the catch blocks can report the certificate seen
        // and tell whether a socket was obtained.
        var socket: SSLSocket? = null
        var certificate: X509Certificate? = null
        var presentedFingerprint = ""
        return try {
            socket = connect(host, port, expected, timeoutMs)
            certificate = socket.session.peerCertificates.firstOrNull() as? X509Certificate
            presentedFingerprint = certificate?.let { sha256Fingerprint(it) }.orEmpty()
            // Compares the session's leaf certificate with the pin. With an empty pin this check
            // is skipped.
            if (expected.isNotEmpty() && presentedFingerprint != expected) {
                return Result(
                    false,
                    "服务器证书指纹不匹配，连接可能被劫持",
                    authenticated = false,
                    fingerprint = presentedFingerprint,
                    certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
                )
            }

            socket.tcpNoDelay = true
            val out: OutputStream = socket.outputStream

            val targetHost = "example.com"
            val hostBytes = targetHost.toByteArray(Charsets.US_ASCII)
            // Byte layout: version 0, the uuid bytes, addons length 0, the command, the port as
            // two big-endian bytes (0, 80 = 80), the address type, one length byte, then the host.
            // For example.com the length byte is 11.
            val req = ByteArrayOutputStream().apply {
                write(0) // version
                write(uuidBytes)
                write(0) // addons length
                write(CMD_TCP)
                write(0); write(80) // port
                write(ATYP_DOMAIN)
                write(hostBytes.size)
                write(hostBytes)
            }.toByteArray()
            out.write(req)
            out.flush()

            // readFully returns null on end of stream; a closed connection is reported as a
            // rejection. A server that stays silent instead trips soTimeout and ends in the
            // SocketTimeoutException branch.
            val resp = socket.inputStream.readFully(2)
                ?: return Result(
                    false,
                    "服务器拒绝连接，请确认套餐是否有效",
                    authenticated = false,
                    fingerprint = presentedFingerprint,
                    certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
                )
            // Both reply bytes must be zero; any other value is reported using the first byte.
            if (resp[0].toInt() != 0 || resp[1].toInt() != 0) {
                return Result(
                    false,
                    "服务器响应异常（版本 ${resp[0].toInt()}）",
                    authenticated = false,
                    fingerprint = presentedFingerprint,
                    certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
                )
            }

            // Covers TCP connect, TLS handshake and the VLESS round trip, but not the HTTP fetch.
            val latency = System.currentTimeMillis() - start
            val httpReq = "GET / HTTP/1.0\r\nHost: $targetHost\r\n\r\n".toByteArray(Charsets.US_ASCII)
            out.write(httpReq)
            out.flush()

            // Twelve bytes hold a prefix such as "HTTP/1.0 200". Only the "HTTP/" start is
            // checked, so any status code counts as success.
            val head = socket.inputStream.readFully(12)
                ?: return Result(
                    false,
                    "认证成功，但代理无法访问外网",
                    latency,
                    authenticated = true,
                    fingerprint = presentedFingerprint,
                    certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
                )
            val headStr = String(head, Charsets.US_ASCII)
            if (headStr.startsWith("HTTP/")) {
                Result(
                    true,
                    "连接正常",
                    latency,
                    authenticated = true,
                    fingerprint = presentedFingerprint,
                    certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
                )
            } else {
                Result(
                    false,
                    "认证成功，但代理无法访问外网",
                    latency,
                    authenticated = true,
                    fingerprint = presentedFingerprint,
                    certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
                )
            }
        } catch (e: CertificateException) {
            // This exception is thrown out of connect, so certificate is still null here. With a
            // pin it stems from PinningTrustManager; without one it stems from system-store or
            // host name validation.
            val msg = if (expected.isNotEmpty()) {
                "服务器证书指纹不匹配，连接可能被劫持"
            } else {
                "TLS 握手失败，端口可能不是本协议"
            }
            Result(
                false,
                msg,
                fingerprint = presentedFingerprint,
                certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
            )
        } catch (e: SocketTimeoutException) {
            // Catches timeouts from both connect and later reads. It must precede the IOException
            // branch because SocketTimeoutException is a subclass of it.
            Result(false, "连接超时，请检查地址与端口")
        } catch (e: IOException) {
            // 已建立连接后断开视为服务器拒绝，否则为无法连接
            val msg = if (socket != null) {
                "服务器拒绝连接，请确认套餐是否有效"
            } else {
                "无法连接服务器"
            }
            Result(
                false,
                msg,
                fingerprint = presentedFingerprint,
                certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
            )
        } catch (e: Exception) {
            Result(
                false,
                "连接失败，请稍后重试",
                fingerprint = presentedFingerprint,
                certificateBase64 = certificate?.let { base64(it) }.orEmpty(),
            )
        } finally {
            // Runs after the early returns inside the try as well; errors from close are ignored.
            runCatching { socket?.close() }
        }
    }

    /** 建立 TLS 连接；证书与握手失败直接抛出。 */
    private fun connect(host: String, port: Int, fingerprint: String, timeoutMs: Int): SSLSocket {
        // A null trust manager array makes the context use the platform default trust managers.
        val ctx = SSLContext.getInstance("TLS").apply {
            // 无指纹时按系统证书库校验
            init(null, if (fingerprint.isEmpty()) null else arrayOf<TrustManager>(PinningTrustManager(fingerprint)), null)
        }
        // Host name verification is enabled only when not pinning, so a matching fingerprint is
        // accepted under any name.
        val raw = ctx.socketFactory.createSocket() as SSLSocket
        // 无指纹时同时校验域名
        if (fingerprint.isEmpty()) raw.sslParameters = raw.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        return try {
            raw.connect(InetSocketAddress(host, port), timeoutMs)
            // Set after connect, so it bounds the handshake and every later read in test.
            raw.soTimeout = timeoutMs
            raw.startHandshake()
            raw
        } catch (e: Throwable) {
            // Closes the socket on any failure, then rethrows the first CertificateException in
            // the cause chain, or the original error if there is none.
            runCatching { raw.close() }
            // 握手把证书校验失败包在 SSLHandshakeException 里；取出证书异常抛出
            throw generateSequence(e) { it.cause }.filterIsInstance<CertificateException>().firstOrNull() ?: e
        }
    }

    /** 计算证书的 SHA-256 指纹（十六进制小写）。 */
    private fun sha256Fingerprint(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        // Formatter treats a Byte as unsigned for %x, so -1 gives "ff". A 32-byte digest yields 64
        // characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun base64(cert: X509Certificate): String =
        Base64.getEncoder().encodeToString(cert.encoded)

    /**
     * Loops because read may return fewer bytes than asked. A partial read followed by end of
     * stream returns null, and each read is bounded by soTimeout.
     */
    private fun InputStream.readFully(n: Int): ByteArray? {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = read(buf, off, n - off)
            if (r < 0) return null
            off += r
        }
        return buf
    }

    private class PinningTrustManager(
        private val pin: String,
    ) : X509TrustManager {

        /**
         * Only the leaf certificate is hashed and compared. The rest of the chain, validity dates
         * and host name are not examined here.
         */
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            if (chain.isEmpty()) throw CertificateException("empty certificate chain")
            if (sha256Fingerprint(chain[0]) != pin) {
                throw CertificateException("server certificate fingerprint mismatch")
            }
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
