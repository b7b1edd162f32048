package com.welnonor.valink

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 解密服务端下发的订阅密文，AES-256-GCM 密钥（shareKey）由用户提供。
 *
 * 帧格式：  v1.<nonceB64url>.<ctB64url>
 *   - 密钥：shareKey 是 32 字节 base64，用 Base64.getDecoder()（标准，含 +/）解
 *   - nonce：用 Base64.getUrlDecoder()（URL 安全）
 *   - ct ：GCM 密文+tag 用相同方式。tag 长度 128
 */
object SubCrypto {

    private const val PREFIX = "v1."

    /** 解密 "v1.<n>.<ct>"，返回 JSON 字符串；格式错/密钥错抛异常 */
    fun decrypt(shareKeyBase64: String, sealed: String): String {
        // Frames without the "v1." prefix are rejected before any base64 decoding or cipher work.
        require(sealed.startsWith(PREFIX)) { "订阅格式不支持" }
        val parts = sealed.removePrefix(PREFIX).split(".")
        // Splitting on "." must give exactly nonce and ciphertext. An extra dot or a missing part
        // is rejected here.
        require(parts.size == 2) { "订阅格式错误" }
        // 标准 base64
        val key = Base64.getDecoder().decode(shareKeyBase64)
        // Only a 32-byte key, which selects AES-256, gets past this check to cipher init.
        require(key.size == 32) { "share key 长度错误" }
        // URL 安全 base64
        val nonce = Base64.getUrlDecoder().decode(parts[0])
        val ct = Base64.getUrlDecoder().decode(parts[1])

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits, so the last 16 bytes of ct are read as the tag.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val plain = cipher.doFinal(ct)  // GCM tag 校验在这里，密钥不对会抛 AEADBadTagException
        return String(plain, Charsets.UTF_8)
    }

    /** SHA-256(key) 的完整 hex，供用户人工校验密钥 */
    fun fingerprint(shareKeyBase64: String): String {
        val key = Base64.getDecoder().decode(shareKeyBase64)
        val digest = MessageDigest.getInstance("SHA-256").digest(key)
        // Each byte is written as two hex digits, and bytes are printed unsigned, e.g. -1 becomes
        // "ff".
        return digest.joinToString("") { "%02x".format(it) }   // 64 hex
    }
}
