/*
 * Shows a list of episodes as RecyclerView rows with a thumbnail, numbered title, duration and
 * watch status, plot and progress bar. Progress comes from progressOf as (position, duration) in
 * ms, and clicks report the row's adapter position to onClick. Changing fallbackImages alone does
 * not rebind rows that are already shown.
 */
package com.eldario.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(
    private val onClick: (Int) -> Unit,
    private val progressOf: (Episode) -> Pair<Long, Long>?,   // (pos, dur) en ms
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    /**
     * Each assignment redraws every row.
     */
    var items: List<Episode> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    /** Imágenes que se prueban, en orden, después de la del propio episodio. */
    var fallbackImages: List<String?> = emptyList()

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val thumb: ImageView = v.findViewById(R.id.thumb)
        val bar: ProgressBar = v.findViewById(R.id.watched)
        val title: TextView = v.findViewById(R.id.ep_title)
        val sub: TextView = v.findViewById(R.id.ep_sub)
        val plot: TextView = v.findViewById(R.id.ep_plot)
        init { zoomOnFocus(v, 1.03f) }   // crece 1.03× al recibir el foco
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        val holder = VH(v)
        v.setOnClickListener {
            // The position is read at click time because the holder is reused across rows;
            // NO_POSITION clicks, such as during a removal, are ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = items[position]
        val ctx = holder.itemView.context

        // Imagen del episodio y, si falla, las de respaldo en orden.
        holder.thumb.loadImage(*(arrayOf(ep.image) + fallbackImages))

        holder.title.text = if (ep.number > 0) "${ep.number}. ${ep.title}" else ep.title

        val prog = progressOf(ep)
        // At 95 % or more the episode counts as watched; otherwise whole minutes left are floored
        // to at least 1, e.g. pos 1,000,000 of 2,700,000 gives 28.
        val status = prog?.let { (pos, dur) ->
            if (pos >= dur * 0.95) ctx.getString(R.string.episode_watched)
            else ctx.getString(R.string.minutes_left, ((dur - pos) / 60000).toInt().coerceAtLeast(1))
        }
        holder.sub.text = listOfNotNull(
            formatDuration(ep.durationSecs).takeIf { it.isNotEmpty() },
            status,
        ).joinToString("  ·  ")
        // The row is hidden when there is neither a duration nor a status.
        holder.sub.visibility = if (holder.sub.text.isEmpty()) View.GONE else View.VISIBLE

        holder.plot.text = ep.plot ?: ""
        holder.plot.visibility = if (ep.plot.isNullOrBlank()) View.GONE else View.VISIBLE

        holder.bar.visibility = if (prog != null) View.VISIBLE else View.GONE
        if (prog != null) {
            val (pos, dur) = prog
            // Integer percentage, e.g. 1,000,000 × 100 / 2,700,000 = 37.
            holder.bar.progress = ((pos * 100) / dur).toInt().coerceIn(0, 100)
        }
    }

    override fun getItemCount() = items.size
}
