package com.eldario.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Tarjetas con afiche y título. Los callbacks reciben la posición; [isFavorite] añade la estrella,
 * [prefix] va delante del título y [isLive] muestra el logo del canal entero en vez de recortarlo.
 */
class PosterAdapter(
    private val onClick: (Int) -> Unit,
    private val onLongClick: ((Int) -> Unit)? = null,
    private val isFavorite: (StreamItem) -> Boolean = { false },
    private val prefix: (StreamItem) -> String = { "" },
    private val isLive: (StreamItem) -> Boolean = { false },
) : RecyclerView.Adapter<PosterAdapter.VH>() {

    var items: List<StreamItem> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    /** Alto / ancho del afiche: 1.5 para películas y series, 1 para canales. */
    var ratio = 1.5f
        set(value) { field = value; notifyDataSetChanged() }

    /** Ancho fijo de la tarjeta en px (filas horizontales); 0 = el de la celda de la cuadrícula. */
    var itemWidthPx = 0

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val poster: ImageView = v.findViewById(R.id.poster)
        val title: TextView = v.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        val holder = VH(v)
        zoomOnFocus(v, 1.08f)
        v.setOnClickListener { val p = holder.bindingAdapterPosition; if (p != RecyclerView.NO_POSITION) onClick(p) }
        if (onLongClick != null) v.setOnLongClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onLongClick.invoke(p)
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val width = if (itemWidthPx > 0) itemWidthPx else dp(holder.itemView.context, 110)
        holder.itemView.layoutParams.width = if (itemWidthPx > 0) itemWidthPx else ViewGroup.LayoutParams.MATCH_PARENT
        holder.poster.layoutParams.height = (width * ratio).toInt()
        holder.poster.scaleType = if (isLive(item)) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        holder.poster.loadImage(item.image)
        holder.title.text = buildString {
            append(prefix(item))
            if (isFavorite(item)) append("⭐ ")
            append(item.name)
        }
    }

    override fun getItemCount() = items.size
}
