// Stand-in for the sing-box core's gomobile API (package libbox): the command client through which
// the app reads the core's log. A connected client gets the log lines BoxService keeps.
package libbox

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String?)
    fun writeLogs(messageList: LogIterator?)
    fun clearLogs()
    fun initializeClashMode(modeList: StringIterator?, currentMode: String?)
    fun setDefaultLogLevel(level: Int)
    fun updateClashMode(newMode: String?)
    fun writeConnectionEvents(events: ConnectionEvents?)
    fun writeGroups(message: OutboundGroupIterator?)
    fun writeOutbounds(message: OutboundGroupItemIterator?)
    fun writeStatus(message: StatusMessage?)
}

interface ConnectionEvents
interface OutboundGroupIterator
interface OutboundGroupItemIterator
interface StatusMessage

class CommandClientOptions {
    val commands = mutableListOf<Int>()
    var statusInterval: Long = 0L
    fun addCommand(command: Int) { commands += command }
}

class LogEntry(val level: Int, val message: String?)

class LogIterator(private val entries: Iterator<LogEntry>) {
    fun hasNext(): Boolean = entries.hasNext()
    fun next(): LogEntry = entries.next()
}

class CommandClient(private val handler: CommandClientHandler, private val options: CommandClientOptions) {
    fun connect() {
        if (!BoxService.running) throw IllegalStateException("command server not running")
        handler.connected()
        // Command 0 is the log stream: the lines so far at once, later ones as they come.
        if (0 in options.commands) BoxService.subscribe(handler)
    }

    fun disconnect() {
        BoxService.unsubscribe(handler)
    }
}
