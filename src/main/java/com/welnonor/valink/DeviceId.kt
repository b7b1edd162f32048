/*
 * Derives the identifier anew on each call from a "|"-joined payload, so the same inputs always
 * give the same string and nothing is stored.
 */
package com.welnonor.valink

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Device identifier derived locally from a SHA-256 hash of the Android ID, build properties and package name. */
object DeviceId {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun get(context: Context): String {
        // A missing Android ID becomes an empty field instead of failing the call.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val payload = listOf(
            androidId,
            Build.BRAND,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.FINGERPRINT,
            context.packageName
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
        val hex = digest.joinToString("") { "%02x".format(it) }
        // SHA-256 yields 32 bytes, or 64 hex characters at two per byte; only the first 40 are
        // returned.
        return hex.take(40)
    }
}
