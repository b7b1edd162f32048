package com.welnonor.valink

import android.app.Application
import android.content.Context

class LianLianApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Init diag log first so anything that follows (VPN start, crash bridge) can record.
        DiagLog.init(this)
        // Initialise stores and apply the saved theme before any UI is shown.
        ServerStore.init(this)
        AccountStore.init(this)
        ThemePrefs.init(this)
        ThemePrefs.applySaved(this)
        // Without auto-login the saved session is dropped on every start.
        if (!AccountStore.autoLogin()) {
            AccountStore.clearSession()
        }
        // Installed before collecting old reports, so JVM crashes from this point on are recorded
        // in DiagLog.
        CrashBridge.installJvmHandler()
        CrashBridge.collect(this)
        DiagLog.info("应用启动 · v${versionName()}")
    }

    private fun versionName(): String = runCatching {
        // A null versionName or a failed lookup both fall back to "dev".
        packageManager.getPackageInfo(packageName, 0).versionName
    }.getOrNull() ?: "dev"

    companion object {
        fun vpnFilesReady(context: Context) {
            // Creates the external files directory if it is missing. A null result, when storage
            // is unavailable, is ignored.
            context.getExternalFilesDir(null)?.mkdirs()
        }
    }
}
