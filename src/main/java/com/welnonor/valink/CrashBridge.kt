package com.welnonor.valink

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Bridges crash reports and uncaught JVM crashes into [DiagLog] so users can
 * see (and copy) what happened after a force-close.
 *
 * Crash-report files read from the app's external files dir:
 *   - CrashReport-LianLianVpnService.log
 *   - CrashReport-LianLianVpnService.log.old
 * and under `crash_reports/<name>/`:
 *   - go.log, jvm.log
 *
 * On app start we pull whatever is available, mirror it into DiagLog (which persists to disk),
 * and delete the source so it doesn't re-appear as fresh on the next launch.
 */
object CrashBridge {

    private const val SOURCE = "LianLianVpnService"
    private const val MAX_FILE_CHARS = 30_000

    fun installJvmHandler() {
        // The earlier handler is captured so the crash is still passed on after logging. When
        // there was none, nothing more runs here.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                DiagLog.error("JVM 崩溃 · 线程=${thread.name}\n${sw}")
            } catch (_: Throwable) {}
            prev?.uncaughtException(thread, ex)
        }
    }

    fun collect(context: Context) {
        try {
            val dir = context.getExternalFilesDir(null) ?: return
            val out = StringBuilder()

            val single = listOf("CrashReport-$SOURCE.log", "CrashReport-$SOURCE.log.old")
            for (name in single) {
                val f = File(dir, name)
                if (f.exists() && f.length() > 0) {
                    out.append("=== $name ===\n")
                    // Only the first 30,000 characters of each file are kept.
                    out.append(f.readText().take(MAX_FILE_CHARS))
                    out.append('\n')
                    // Deleted after reading so the same report is not shown again on the next
                    // launch.
                    f.delete()
                }
            }

            // Sorting by name gives a stable order. A missing directory yields an empty list.
            val reports = File(dir, "crash_reports").listFiles()?.sortedBy { it.name } ?: emptyList()
            for (reportDir in reports) {
                val go = File(reportDir, "go.log")
                val jvm = File(reportDir, "jvm.log")
                // Directories with neither a non-empty go.log nor jvm.log are skipped and left on
                // disk.
                if ((!go.exists() || go.length() == 0L) && (!jvm.exists() || jvm.length() == 0L)) continue
                out.append("=== crash_reports/${reportDir.name} ===\n")
                for (f in listOf(go, jvm)) {
                    if (!f.exists() || f.length() == 0L) continue
                    out.append("---- ${f.name} ----\n")
                    out.append(f.readText().take(MAX_FILE_CHARS))
                    out.append('\n')
                }
                // The whole report directory is removed once its files are copied.
                reportDir.deleteRecursively()
            }

            // Everything found is logged as one error entry, and nothing is logged when no report
            // was found.
            if (out.isNotBlank()) {
                DiagLog.error("检测到上次运行的原生崩溃，内容如下（请整段复制反馈）：\n$out")
            }
        } catch (_: Throwable) {}
    }
}
