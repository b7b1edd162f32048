package com.welnonor.valink

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * App-wide, persistent diagnostic log.
 *
 * - Single flat string lines in memory + appended to a file under [android.content.Context.filesDir]. The file
 *   is restored into memory on [init].
 * - Hard cap: keep the last [MAX_ENTRIES] lines in memory.
 * - Idempotent [init] — repeated calls after the first do nothing.
 */
object DiagLog {
    private const val MAX_ENTRIES = 600
    private const val FILE_NAME = "lianlian-diag.log"
    private const val FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val entries = ArrayDeque<String>()
    private val listeners = mutableSetOf<() -> Unit>()
    private var appContext: Context? = null

    fun init(context: Context) {
        // Only the first call counts. The application context is kept rather than the caller's
        // context.
        if (appContext != null) return
        appContext = context.applicationContext
        // A failed restore is ignored and the log simply starts empty.
        runCatching { restore() }
    }

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    private fun restore() {
        val ctx = appContext ?: return
        val f = file(ctx)
        if (!f.exists()) return
        // A multi-line entry written by log() comes back as one entry per line. Each of those
        // lines counts against MAX_ENTRIES.
        f.readText().takeIf { it.isNotEmpty() }?.lines()?.takeLast(MAX_ENTRIES)?.forEach {
            if (it.isNotBlank()) entries.add(it)
        }
    }

    @Synchronized
    fun log(level: String, message: String) {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe.
        val ts = SimpleDateFormat(FORMAT, Locale.US).format(Date())
        // Continuation lines are indented by 8 spaces.
        val body = message.trim().replace("\n", "\n        ")
        val line = "[$ts] $level  $body"
        entries.addLast(line)
        // Only the in-memory list is capped at 600. The file keeps every appended line until
        // clear().
        while (entries.size > MAX_ENTRIES) entries.removeFirst()
        // Before init() there is no context, so lines stay in memory only.
        appContext?.let { ctx ->
            runCatching { file(ctx).appendText(line + "\n") }
        }
        // Listeners run on the main thread, so UI callbacks can touch views directly.
        mainHandler.post { listeners.forEach { it() } }
    }

    fun info(message: String) = log("INFO ", message)
    fun warn(message: String) = log("WARN ", message)
    fun error(message: String) = log("ERROR", message)

    @Synchronized
    fun dump(): String = entries.joinToString("\n")

    @Synchronized
    fun clear() {
        entries.clear()
        appContext?.let { ctx -> runCatching { file(ctx).delete() } }
        mainHandler.post { listeners.forEach { it() } }
    }

    /** UI callback for live updates. Caller must removeListener when done to avoid leaks. */
    fun addListener(listener: () -> Unit): () -> Unit {
        listeners.add(listener)
        return listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}
