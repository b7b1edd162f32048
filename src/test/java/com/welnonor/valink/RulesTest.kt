/*
 * Checks the app's input and display rules under Robolectric: VLESS link parsing, opening sealed
 * subscription frames and fingerprinting keys, UUID text to bytes and the server list filter built
 * on it, the account status line, and moving crash reports into the diagnostic log. Each test
 * calls the app objects directly, and CentralStandIn.seal produces the frames that SubCrypto must
 * open.
 */
package com.welnonor.valink

import java.io.File
import java.util.Base64
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CentralStandIn

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun vlessLinkParsesNameHostAndPortAndRejectsBadLinks() {
        // The link has outer spaces and a percent-encoded fragment; parse is expected to trim it
        // and decode the fragment into the name.
        val s = VlessLink.parse(" vless://11111111-2222-3333-4444-555555555555@203.0.113.4:8443?security=tls#%E7%BE%8E%E5%9B%BD01 ")!!
        assertEquals(listOf("11111111-2222-3333-4444-555555555555", "203.0.113.4", 8443, "美国01"), listOf(s.uuid, s.host, s.port, s.name))
        // A bracketed IPv6 host with no port: the brackets are stripped and the port is expected
        // to default to 443.
        val v6 = VlessLink.parse("vless://u@[2001:db8::1]#x")!!
        assertEquals("2001:db8::1" to 443, v6.host to v6.port)
        // These are a wrong scheme, no user part, a port above 65535, a plain host without a port,
        // and an unclosed bracket. Each must give null.
        for (bad in listOf("vmess://u@h:1", "vless://h:443", "vless://u@h:70000", "vless://u@h", "vless://u@[::1:443")) {
            // The link is passed as the assertion message, so a failure names the input.
            assertNull(bad, VlessLink.parse(bad))
        }
    }

    @Test
    fun subCryptoOpensOnlyWellFormedFramesUnderTheRightKey() {
        // A 32-byte key (bytes 0 to 31), Base64-encoded as seal expects for AES-256-GCM.
        val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
        val sealed = CentralStandIn.seal(key, """{"servers":[]}""")
        assertEquals("""{"servers":[]}""", SubCrypto.decrypt(key, sealed))
        val other = Base64.getEncoder().encodeToString(ByteArray(32))
        // A key of the right length but the wrong value fails the GCM tag check, so decrypt throws
        // rather than returning text.
        assertThrows(AEADBadTagException::class.java) { SubCrypto.decrypt(other, sealed) }
        // A frame without the "v1." prefix is expected to be refused as IllegalArgumentException
        // before any decryption.
        assertThrows(IllegalArgumentException::class.java) { SubCrypto.decrypt(key, sealed.removePrefix("v1.")) }
        assertThrows(IllegalArgumentException::class.java) { SubCrypto.decrypt(key, "$sealed.x") }
        // A 16-byte key is refused too, so decrypt is expected to demand exactly 32 key bytes, not
        // any AES size.
        assertThrows(IllegalArgumentException::class.java) { SubCrypto.decrypt(Base64.getEncoder().encodeToString(ByteArray(16)), sealed) }
        // The fingerprint is pinned to fixed output of 64 hex characters, so any change to how it
        // is derived breaks this line.
        assertEquals("66687aadf862bd776c8fc18b8e9f8e20089714856ee233b3902a591d0d5f2925", SubCrypto.fingerprint(other))
    }

    @Test
    fun uuidBytesAcceptOnlyTheTextForm() {
        // Uppercase hex is accepted. Byte i is expected to equal i * 0x11 (0x00, 0x11 … 0xFF),
        // matching the text two digits per byte.
        val bytes = BoxConfig.uuidBytes("00112233-4455-6677-8899-AABBCCDDEEFF")!!
        assertArrayEquals(ByteArray(16) { (it * 0x11).toByte() }, bytes)
        // Rejected inputs are empty text, 32 digits without dashes, wrong group lengths, and a
        // non-hex 'g'.
        for (bad in listOf("", "00112233445566778899aabbccddeeff", "1-1-1-1-1", "00112233-4455-6677-8899-aabbccddeefg")) {
            assertNull(bad, BoxConfig.uuidBytes(bad))
        }
        // SubscriptionSync drops a node whose uuid is not one.
        assertEquals(listOf("sub-a"), SubscriptionSync.parseServers("""{"servers":[
            {"id":"a","host":"h","port":1,"uuid":"00112233-4455-6677-8899-aabbccddeeff"},
            {"id":"b","host":"h","port":1,"uuid":"nope"},{"id":"c","host":"h","port":0,"uuid":"00112233-4455-6677-8899-aabbccddeeff"}]}""").map { it.id })
    }

    @Test
    fun statusLineFollowsPlanExpiryAndTraffic() {
        // A positive expiresIn becomes absolute Unix seconds from now. Zero leaves expiresAt at 0.
        // Limit and used are byte counts.
        fun status(allowed: Boolean, reason: String = "", expiresIn: Long = 0, limit: Long = 0, used: Long = 0) =
            CentralApi.UserStatus("u", "id", if (expiresIn > 0) System.currentTimeMillis() / 1000 + expiresIn else 0, limit, used, allowed, reason)
        val ctx = app
        assertEquals(ctx.getString(R.string.status_not_signed_in), AccountStore.statusText(ctx, null))
        // An unallowed status with an empty reason falls back to plan_inactive inside
        // status_unavailable.
        assertEquals(ctx.getString(R.string.status_unavailable, ctx.getString(R.string.plan_inactive)), AccountStore.statusText(ctx, status(false)))
        assertEquals(ctx.getString(R.string.status_unavailable, "流量已用尽"), AccountStore.statusText(ctx, status(false, "流量已用尽")))
        // 3 days plus 600 s shows as 3 days, the margin absorbing time spent before formatting.
        // 1536 B shows as "1.5 KB" and 10 shl 30 as "10.0 GB", so units step by 1024. Parts are
        // joined by " · ".
        assertEquals(listOf(ctx.getString(R.string.status_active), ctx.getString(R.string.days_left, 3), ctx.getString(R.string.traffic_quota, "1.5 KB", "10.0 GB")).joinToString(" · "),
            AccountStore.statusText(ctx, status(true, expiresIn = 3 * 86_400 + 600, limit = 10L shl 30, used = 1536)))
        // Less than a day switches to hours. A zero limit shows only the used amount.
        assertEquals(listOf(ctx.getString(R.string.status_active), ctx.getString(R.string.hours_left, 2), ctx.getString(R.string.traffic_used_only, "512 B")).joinToString(" · "),
            AccountStore.statusText(ctx, status(true, expiresIn = 2 * 3600 + 600, used = 512)))
        // 630 s is expected to read as 10 minutes. Only the tail of the line is checked.
        assertTrue(AccountStore.statusText(ctx, status(true, expiresIn = 630)).endsWith(ctx.getString(R.string.minutes_left, 10)))
    }

    @Test
    fun crashReportsAreCollectedIntoTheLogOnceAndJvmCrashesLogged() {
        val dir = app.getExternalFilesDir(null)!!
        val single = File(dir, "CrashReport-LianLianVpnService.log").apply { writeText("native boom") }
        val report = File(dir, "crash_reports/r1").apply { mkdirs() }
        File(report, "go.log").writeText("go panic")
        val empty = File(dir, "crash_reports/r2").apply { mkdirs() }
        // collect is expected to copy both texts into DiagLog and delete the single file and the
        // non-empty report folder, so a later collect cannot log them again. The empty folder r2
        // is left alone.
        CrashBridge.collect(app)
        val log = DiagLog.dump()
        assertTrue(log.contains("native boom") && log.contains("go panic"))
        assertFalse(single.exists() || report.exists())
        assertTrue(empty.exists())

        CrashBridge.installJvmHandler()
        // The thread dies from an uncaught exception. Once join returns, its message must already
        // be in DiagLog.
        val t = Thread { throw IllegalStateException("jvm boom") }
        t.start(); t.join()
        assertTrue(DiagLog.dump().contains("jvm boom"))
    }
}
