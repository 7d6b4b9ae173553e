/*
 * Shows a list of strings where at most one row is marked as selected. A click only reports its
 * position through onSelect and does not move the mark; the mark moves only when select is called,
 * and each bind shows it as the activated state.
 */
package com.eldario.tv

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Lista de textos (categorías, temporadas) con uno seleccionado; [layout] es un TextView. */
class TextListAdapter(
    private val layout: Int,
    private val onSelect: (Int) -> Unit,
) : RecyclerView.Adapter<TextListAdapter.VH>() {

    var items: List<String> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    /**
     * -1 means no row is marked; select stores any value, even one outside items.
     */
    private var selected = -1

    class VH(val text: TextView) : RecyclerView.ViewHolder(text)

    /** Marca la posición elegida y redibuja solo la anterior y la nueva. */
    fun select(position: Int) {
        val old = selected
        selected = position
        /**
         * The old position is checked against the current items, since items may have been
         * replaced by a shorter list since it was set.
         */
        if (old in items.indices) notifyItemChanged(old)
        if (position in items.indices) notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView
        val holder = VH(v)
        zoomOnFocus(v, 1.04f)
        v.setOnClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onSelect(p)
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.text.text = items[position]
        // Set on every bind, false included, because recycled holders keep the state from their
        // last row.
        holder.text.isActivated = position == selected
    }

    override fun getItemCount() = items.size
}
