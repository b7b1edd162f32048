/*
 * ServerStore keeps the server list in memory and writes the list's metadata to plain preferences
 * as one JSON array. Each UUID is stored under its own key in an encrypted store, or in a plain
 * fallback store when the encrypted one cannot be opened. init must run before any other member is
 * used, because prefs and secure are lateinit. After it, each edit updates serversRaw, writes the
 * list and selection back through persist, and then calls every listener. Hidden ids are stored
 * per account and only filter what servers and the fallback selection can see.
 */
package com.welnonor.valink

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * 服务器列表与选中状态。
 *
 * 存储分层：
 * - 元数据（名称、地址、区域、指纹）明文存入普通 SharedPreferences；
 * - UUID 单独存入 EncryptedSharedPreferences。
 *
 * 订阅节点的 id 以 "sub-" 开头，刷新订阅时只替换这部分，其余节点原样保留。
 */
object ServerStore {

    data class Server(
        val id: String,
        val name: String,
        val region: String = "",
        val host: String,
        val port: Int,
        /** 节点鉴权标识；不写入元数据，单独存于加密偏好。 */
        val uuid: String,
        /** 节点 TLS 指纹；可为空。 */
        val fingerprint: String = "",
    ) {
        /** 显示名：优先节点名，其次区域，最后传入的默认标识。 */
        fun displayName(fallback: String): String = name.ifBlank { region }.ifBlank { fallback }

        /** 端点显示串。 */
        val endpoint: String get() = "$host:$port"

        /** 序列化为不含 UUID 的元数据。 */
        fun toMetadata(): JSONObject {
            val obj = JSONObject()
            obj.put("id", id)
            obj.put("name", name)
            obj.put("region", region)
            obj.put("host", host)
            obj.put("port", port)
            obj.put("fingerprint", fingerprint)
            return obj
        }

        companion object {
            /**
             * Fields missing from the JSON come back as empty strings through optString, and a
             * missing port becomes 443. The UUID is passed in separately because it is never part
             * of the metadata.
             */
            fun fromMetadata(json: JSONObject, uuid: String): Server = Server(
                id = json.optString("id"),
                name = json.optString("name"),
                region = json.optString("region"),
                host = json.optString("host"),
                port = json.optInt("port", 443),
                uuid = uuid,
                fingerprint = json.optString("fingerprint"),
            )
        }
    }

    private const val PREFS_NAME = "lianlian_servers"
    private const val KEY_SERVERS = "servers_v2"
    private const val KEY_SELECTED = "selected_server_v2"
    private const val KEY_HIDDEN = "hidden_ids"
    private const val KEY_LATENCY_PREFIX = "latency_"
    private const val UUID_PREFIX = "server_uuid_"

    private lateinit var prefs: SharedPreferences
    private lateinit var secure: SharedPreferences

    /** 被隐藏的服务器 id：按登录账号区分存储键。 */
    private fun hiddenKey(): String {
        // With no logged-in user, every caller shares the bare KEY_HIDDEN set.
        val u = AccountStore.username()
        return if (u.isEmpty()) KEY_HIDDEN else "${KEY_HIDDEN}_$u"
    }

    private fun hiddenIds(): Set<String> {
        val k = hiddenKey()
        // 迁移：旧版把隐藏集存在共用的 KEY_HIDDEN 下——移到首个读取它的账号名下
        if (k != KEY_HIDDEN && !prefs.contains(k)) {
            // The copy runs only while the account key is absent and the shared set is non-empty.
            // The shared key is removed in the same edit, so no second account inherits it.
            // runCatching turns a type mismatch on the stored value into null.
            runCatching { prefs.getStringSet(KEY_HIDDEN, emptySet()) }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?.let { prefs.edit().putStringSet(k, it).remove(KEY_HIDDEN).apply() }
        }
        return runCatching { prefs.getStringSet(k, emptySet()) }.getOrNull() ?: emptySet()
    }

    /** 隐藏仅作用于列表展示与回退选中——不删除节点，也不删 UUID。 */
    val servers: List<Server> get() = serversRaw.filterNot { it.id in hiddenIds() }

    fun setHidden(id: String, hidden: Boolean) {
        val set = hiddenIds().toMutableSet()
        // For example, with set {a} and setHidden("b", true), the set becomes {a, b}.
        // setHidden("a", false) then leaves {b}.
        if (hidden) set += id else set -= id
        prefs.edit().putStringSet(hiddenKey(), set).apply()
        // 隐藏的正是当前选中时，跳到仍可见的首个节点。
        if (hidden && selectedId == id) selectedId = servers.firstOrNull()?.id
        notifyChanged()
    }

    fun hiddenServers(): List<Server> = serversRaw.filter { it.id in hiddenIds() }

    /**
     * Holds every entry, hidden ones included; persist writes this list and not the filtered one.
     */
    private var serversRaw: MutableList<Server> = mutableListOf()
    /**
     * Listeners run in insertion order, and adding the same lambda instance twice registers it
     * once.
     */
    val listeners = LinkedHashSet<() -> Unit>()

    /**
     * select does not check visibility, so this id can name a hidden or unknown entry; selected
     * then returns null.
     */
    var selectedId: String? = null
        private set

    /** 当前选中且可见的节点。 */
    val selected: Server? get() = servers.firstOrNull { it.id == selectedId }

    fun init(context: Context) {
        // A repeat call returns early, so the list is loaded at most once.
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // 加密存储不可用时退化为普通私有偏好并记录告警。
        secure = runCatching { encryptedPrefs(context, "lianlian_secure") }.getOrElse {
            DiagLog.warn("加密存储初始化失败，UUID 将存入普通偏好（${it.message}）")
            context.getSharedPreferences("lianlian_secure_fallback", Context.MODE_PRIVATE)
        }

        try {
            val array = JSONArray(prefs.getString(KEY_SERVERS, null) ?: "[]")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Entries without an id are skipped, since both the UUID key and the selection
                // depend on it.
                val id = obj.optString("id").takeIf { it.isNotEmpty() } ?: continue
                // An id with no stored UUID gets an empty string rather than null.
                val uuid = secure.getString(UUID_PREFIX + id, "") ?: ""
                serversRaw.add(Server.fromMetadata(obj, uuid))
            }
        } catch (error: Throwable) {
            DiagLog.warn("读取服务器列表失败：${error.message}")
        }

        val savedSelected = prefs.getString(KEY_SELECTED, null)
        if (savedSelected != null && serversRaw.any { it.id == savedSelected } && servers.any { it.id == savedSelected }) {
            selectedId = savedSelected
        } else {
            // 保存的选中不存在或已隐藏时，回落到首个可见节点。
            selectedId = servers.firstOrNull()?.id
        }
    }

    fun upsert(server: Server) {
        val index = serversRaw.indexOfFirst { it.id == server.id }
        if (index == -1) serversRaw.add(server) else serversRaw[index] = server
        // An empty UUID leaves any value already stored under this id unchanged.
        if (server.uuid.isNotEmpty()) {
            secure.edit().putString(UUID_PREFIX + server.id, server.uuid).apply()
        }
        // The first server added while nothing is selected becomes the selection.
        if (selectedId == null) selectedId = server.id
        persist()
        notifyChanged()
    }

    fun remove(id: String) {
        serversRaw.removeAll { it.id == id }
        secure.edit().remove(UUID_PREFIX + id).apply()
        // Removal also drops the entry's UUID and its stored latency.
        prefs.edit().remove(KEY_LATENCY_PREFIX + id).apply()
        if (selectedId == id) selectedId = servers.firstOrNull()?.id
        persist()
        notifyChanged()
    }

    /**
     * 用订阅最新结果替换全部订阅节点（id 以 "sub-" 开头），其余节点原样保留。
     * 当前选中若仍可见则保持，否则回落到首个可见节点。
     */
    fun replaceSubscription(servers: List<Server>) {
        val kept = serversRaw.filterNot { it.id.startsWith("sub-") }
        // 按 id 去重，重复时保留首个。
        val incoming = servers.distinctBy { it.id }
        // UUIDs go to the secure store, as in upsert; an empty one keeps what is stored.
        val uuids = secure.edit()
        incoming.filter { it.uuid.isNotEmpty() }.forEach { uuids.putString(UUID_PREFIX + it.id, it.uuid) }
        uuids.apply()
        // Kept entries come first. For example, raw [a, sub-1] with incoming [sub-2, sub-2'] (same
        // id) gives [a, sub-2]; the first duplicate wins.
        serversRaw = (kept + incoming).toMutableList()
        val visible = this.servers
        // The selection is kept only while it is still visible; otherwise it falls back to the
        // first visible id, or null when none is left.
        selectedId = if (serversRaw.isEmpty() || visible.none { it.id == selectedId }) {
            visible.firstOrNull()?.id
        } else {
            selectedId
        }
        persist()
        notifyChanged()
    }

    fun select(id: String) {
        // Reselecting the current id skips both the write and the listener calls.
        if (selectedId == id) return
        selectedId = id
        persist()
        notifyChanged()
    }

    /** 上次测得延迟（毫秒）；未测返回 null。 */
    fun latencyOf(id: String): Int? = prefs.getInt(KEY_LATENCY_PREFIX + id, -1).takeIf { it >= 0 }

    fun setLatency(id: String, milliseconds: Int) {
        // Only the latency key is written here; the server list is not persisted.
        prefs.edit().putInt(KEY_LATENCY_PREFIX + id, milliseconds).apply()
        notifyChanged()
    }

    private fun persist() {
        val array = JSONArray()
        serversRaw.forEach { array.put(it.toMetadata()) }
        // Both keys go in one apply, so the list and the selection are written together. A null
        // selectedId removes KEY_SELECTED.
        prefs.edit()
            .putString(KEY_SERVERS, array.toString())
            .putString(KEY_SELECTED, selectedId)
            .apply()
    }

    private fun notifyChanged() {
        listeners.forEach { it() }
    }
}

/** AES-256 加密的 SharedPreferences；密钥库不可用时抛出，由调用方退化为普通私有偏好。 */
internal fun encryptedPrefs(context: Context, name: String): SharedPreferences {
    // The key prefs use deterministic AES256_SIV, so the same name always maps to the same
    // encrypted key. Values use AES256_GCM.
    val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    return EncryptedSharedPreferences.create(
        context,
        name,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}
