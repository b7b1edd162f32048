/*
 * Shows a list of servers in a RecyclerView, with selection, latency and a per-row popup menu.
 * Callers push the whole state at once through submit: the server list, the selected id, a latency
 * lookup and the id being tested. Each bind reads that shared state. Row taps and menu choices go
 * back to the caller through the three constructor callbacks.
 */
package com.welnonor.valink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lista de nodos. Tap = seleccionar. El botón ⋮ = Probar latencia / Ocultar.
 */
class ServerAdapter(
    private val onSelect: (ServerStore.Server) -> Unit,
    private val onTest: (ServerStore.Server) -> Unit,
    private val onHide: (ServerStore.Server) -> Unit
) : RecyclerView.Adapter<ServerAdapter.Holder>() {

    /**
     * State written only by submit and read on every bind; the row order is the order of the
     * submitted list.
     */
    private var items: List<ServerStore.Server> = emptyList()
    private var selectedId: String? = null
    /**
     * Optional lookup from server id to latency in ms; when null, no row shows a latency.
     */
    private var latencyOf: ((String) -> Int?)? = null
    private var testingId: String? = null

    fun submit(
        servers: List<ServerStore.Server>,
        selectedId: String?,
        latencyOf: ((String) -> Int?)?,
        testingId: String?
    ) {
        items = servers; this.selectedId = selectedId; this.latencyOf = latencyOf; this.testingId = testingId
        // Redraws every row, since any of the four values may have changed for any row.
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.serverName)
        val subtitle: TextView = view.findViewById(R.id.serverSubtitle)
        val selectedBadge: View = view.findViewById(R.id.selectedBadge)
        val latency: TextView = view.findViewById(R.id.latency)
        val testing: View = view.findViewById(R.id.testingIndicator)
        val menu: ImageButton = view.findViewById(R.id.serverMenu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val server = items[position]

        // Selection is matched by id, so a new list with the same ids keeps its highlighted row.
        val isSelected = server.id == selectedId
        val fallback = holder.itemView.context.getString(R.string.node_default)
        holder.name.text = server.displayName(fallback)
        // A blank region falls back to the server name, so the subtitle is never left empty by
        // region alone.
        holder.subtitle.text = server.region.ifBlank { server.name }
        holder.selectedBadge.visibility = if (isSelected) View.VISIBLE else View.GONE

        // Latencia / indicador "probando…"
        val ms = latencyOf?.invoke(server.id)
        // A row under test shows only the indicator, even if it already has a known latency.
        when {
            server.id == testingId -> {
                holder.latency.visibility = View.GONE
                holder.testing.visibility = View.VISIBLE
            }
            // A null, zero or negative latency hides both views, as in the else branch.
            ms != null && ms > 0 -> {
                holder.testing.visibility = View.GONE
                holder.latency.visibility = View.VISIBLE
                holder.latency.text = "${ms}ms"
                holder.latency.setTextColor(
                    holder.latency.context.getColor(
                        when {
                            // Limits are exclusive, so 249 ms is good, 250 ms is warn, and 600 ms
                            // or more is bad.
                            ms < 250 -> R.color.latency_good
                            ms < 600 -> R.color.latency_warn
                            else -> R.color.latency_bad
                        }
                    )
                )
            }
            else -> {
                holder.testing.visibility = View.GONE
                holder.latency.visibility = View.GONE
            }
        }

        // Listeners are reset on every bind, so a reused holder captures the server at its current
        // position.
        holder.itemView.setOnClickListener { onSelect(server) }
        holder.menu.setOnClickListener { anchor ->
            PopupMenu(anchor.context, anchor).apply {
                menuInflater.inflate(R.menu.server_item_menu, menu)
                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.action_test -> onTest(server)
                        R.id.action_hide -> onHide(server)
                    }
                    // Returns true for any item, so the click counts as handled even for ids not
                    // matched above.
                    true
                }
                show()
            }
        }
    }
}
