/*
 * Lists StreamItem rows in a RecyclerView, numbering each from one, starring favorites and marking
 * the active channel as activated. Clicks and long clicks pass the row's adapter position to the
 * callbacks. Replacing items redraws every row.
 */
package com.eldario.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private val onClick: (Int) -> Unit,
    private val onLongClick: (Int) -> Unit,
    private val isFavorite: (StreamItem) -> Boolean,
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    // Redraws only the rows of the previously and newly active channel
    var activeId: String? = null
        set(value) {
            val old = field; field = value
            // Every row whose id matches the old or new value is redrawn, so rows with duplicate
            // ids are all refreshed.
            items.forEachIndexed { i, it -> if (it.id == old || it.id == value) notifyItemChanged(i) }
        }

    var items: List<StreamItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val number: TextView = v.findViewById(R.id.number)
        val logo: ImageView = v.findViewById(R.id.logo)
        val name: TextView = v.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        val holder = VH(v)
        // The position is read when the click happens, not at bind time, and the click is skipped
        // while the holder has no position.
        v.setOnClickListener { val p = holder.bindingAdapterPosition; if (p != RecyclerView.NO_POSITION) onClick(p) }
        // Returning true consumes the long press, so no plain click follows it.
        v.setOnLongClickListener { val p = holder.bindingAdapterPosition; if (p != RecyclerView.NO_POSITION) onLongClick(p); true }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Display numbers start at one: position 0 shows "1".
        holder.number.text = (position + 1).toString()
        holder.logo.loadImage(item.image)
        holder.name.text = if (isFavorite(item)) "⭐ ${item.name}" else item.name
        holder.itemView.isActivated = item.id == activeId
    }

    override fun getItemCount() = items.size
}
