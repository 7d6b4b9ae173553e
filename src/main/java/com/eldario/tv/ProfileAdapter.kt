/*
 * Binds profile tiles into a RecyclerView, rendering null entries as the add tile and passing the
 * tapped item to onClick. Assigning items redraws the whole grid.
 */
package com.eldario.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Profile grid; a null item is the "add profile" tile. */
class ProfileAdapter(private val onClick: (Profile?) -> Unit) :
    RecyclerView.Adapter<ProfileAdapter.VH>() {

    var items: List<Profile?> = emptyList(); set(value) { field = value; notifyDataSetChanged() }
    /**
     * Setting manage does not notify, so tiles pick it up only on their next bind, such as after
     * items is reassigned.
     */
    var manage = false

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: TextView = v.findViewById(R.id.avatar)
        val name: TextView = v.findViewById(R.id.name)
        init { zoomOnFocus(v, 1.10f) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)
        val holder = VH(v)
        v.setOnClickListener {
            // The position is read at click time, so a recycled holder reports its current item;
            // NO_POSITION during pending updates drops the tap.
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onClick(items[p])
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        if (item == null) {
            holder.avatar.text = "+"
            holder.name.setText(R.string.add_profile)
        } else {
            holder.avatar.text = item.avatar
            holder.name.text = buildString {
                append(item.name)
                if (item.pin.isNotEmpty()) append(" \ud83d\udd12")
                // In manage mode, names get a pencil mark after any lock.
                if (manage) append(" \u270f\ufe0f")
            }
        }
    }

    override fun getItemCount() = items.size
}
