/*
 * Shows a detail screen for a movie or series passed in through the intent, loads the full details
 * from the api in a coroutine, and binds them into the header, the metadata and, for series, the
 * season chips and episode list. The `details` and `season` fields are the shared state: most
 * series actions return early until `load` has stored `details`. `nextEpisode` reads Library's
 * last-played and finished marks and drives both the play button label and what `play` starts;
 * `onResume` refreshes both after returning from the player. Playback hands PlayerActivity a
 * queue: one item for a movie, or the whole season starting at the chosen episode.
 */
package com.eldario.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Detalle unificado para películas y series: portada, ficha técnica y, en
 * series, el catálogo de temporadas/episodios.
 */
class DetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_ITEM = "item"

        /**
         * The item travels as a JSON string and the type as its enum name; `onCreate` rebuilds
         * both from these same extra keys.
         */
        fun start(c: Context, type: ContentType, item: StreamItem) {
            c.startActivity(
                Intent(c, DetailActivity::class.java)
                    .putExtra(EXTRA_TYPE, type.name)
                    .putExtra(EXTRA_ITEM, item.toJson().toString())
            )
        }
    }

    private lateinit var api: XtreamApi
    private lateinit var type: ContentType
    private lateinit var item: StreamItem

    private lateinit var backdrop: ImageView
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var rating: TextView
    private lateinit var btnPlay: TextView
    private lateinit var btnFav: TextView
    private lateinit var btnTrailer: TextView
    private lateinit var plot: TextView
    private lateinit var cast: TextView
    private lateinit var director: TextView
    private lateinit var seasonsLabel: TextView
    private lateinit var seasonList: RecyclerView
    private lateinit var episodeList: RecyclerView
    private lateinit var progress: ProgressBar

    /**
     * A chip click passes its position, which `showSeason` uses as an index into
     * `details.seasons`.
     */
    private val seasonAdapter = TextListAdapter(R.layout.item_chip) { showSeason(it) }
    /**
     * The click handler reads the current `season` field, so an episode plays from whichever
     * season `showSeason` selected last; the progress key "e_<id>" matches the QueueItem key built
     * in `playEpisodeAt`.
     */
    private val episodeAdapter = EpisodeAdapter(
        onClick = { ep -> playEpisodeAt(season, ep) },
        progressOf = { ep -> Library.progress(this, "e_${ep.id}") },
    )

    /**
     * Stays null until `load` succeeds; `nextEpisode`, `showSeason`, `playEpisodeAt` and
     * `openTrailer` all bail out while it is null.
     */
    private var details: Details? = null
    private var season = 0

    /** Versión de idioma detectada en el nombre del título. */
    internal lateinit var version: Trailers.Lang

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no configured api the screen closes right away, before any view is inflated.
        api = Prefs.api(this) ?: return finish()
        // Missing extras fall back to MOVIES and to an item parsed from an empty JSON object.
        type = ContentType.valueOf(intent.getStringExtra(EXTRA_TYPE) ?: "MOVIES")
        item = streamItemFrom(JSONObject(intent.getStringExtra(EXTRA_ITEM) ?: "{}"))
        // Must be set before the trailer button text and the metadata line, both of which read
        // this lateinit field.
        version = Trailers.detect(item.name)

        setContentView(R.layout.activity_detail)
        backdrop = findViewById(R.id.backdrop)
        title = findViewById(R.id.title)
        meta = findViewById(R.id.meta)
        rating = findViewById(R.id.rating)
        btnPlay = findViewById(R.id.btn_play)
        btnFav = findViewById(R.id.btn_fav)
        btnTrailer = findViewById(R.id.btn_trailer)
        plot = findViewById(R.id.plot)
        cast = findViewById(R.id.cast)
        director = findViewById(R.id.director)
        seasonsLabel = findViewById(R.id.seasons_label)
        seasonList = findViewById(R.id.seasons)
        episodeList = findViewById(R.id.episodes)
        progress = findViewById(R.id.progress)

        // Cabecera a 16:9 en vertical; a ~55% de la altura en horizontal.
        val dm = resources.displayMetrics
        // Portrait example: a width of 1080 px gives 1080 * 9 / 16 = 607 px; landscape with a
        // height of 1080 px gives 594 px.
        findViewById<View>(R.id.backdrop_frame).layoutParams.height =
            if (isPortrait(this)) dm.widthPixels * 9 / 16 else (dm.heightPixels * 0.55f).toInt()

        title.text = item.name
        backdrop.loadImage(item.image)
        // Hidden until `bind` knows whether any rating above zero exists.
        rating.visibility = View.GONE

        seasonList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        seasonList.itemAnimator = null
        seasonList.adapter = seasonAdapter
        episodeList.layoutManager = LinearLayoutManager(this)
        episodeList.isNestedScrollingEnabled = false
        episodeList.itemAnimator = null
        episodeList.adapter = episodeAdapter

        listOf(btnPlay, btnFav, btnTrailer).forEach { zoomOnFocus(it, 1.05f) }
        btnPlay.setOnClickListener { play() }
        btnFav.setOnClickListener { toggleFavorite() }
        btnTrailer.setOnClickListener { openTrailer() }
        // Stays hidden until `bind` finds a trailer source.
        btnTrailer.visibility = View.GONE
        btnTrailer.setText(if (version == Trailers.Lang.SUB) R.string.trailer_sub else R.string.trailer_lat)
        updateFavButton()
        // Before details arrive, a series shows the plain play label because `nextEpisode` returns
        // null.
        updatePlayButton()
        btnPlay.requestFocus()
        load()
    }

    override fun onResume() {
        super.onResume()
        // Vuelta del reproductor: el progreso de "seguir viendo" puede haber cambiado.
        if (details != null) {
            updatePlayButton()
            episodeAdapter.notifyDataSetChanged()
        }
    }

    private fun load() {
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            try {
                val d = api.details(type, item.id)
                details = d
                bind(d)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(this@DetailActivity, friendly(e))
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never stays
                // visible.
                progress.visibility = View.GONE
            }
        }
    }

    private fun bind(d: Details) {
        title.text = d.title.ifBlank { item.name }
        // `listOfNotNull` drops missing parts; with year "2020", no duration, a movie and no
        // genre, the result is "2020  ·  " followed by the language label.
        val metaText = listOfNotNull(
            d.year,
            formatDuration(d.durationSecs).takeIf { it.isNotEmpty() },
            if (type == ContentType.SERIES && d.seasons.isNotEmpty()) getString(R.string.n_seasons, d.seasons.size) else null,
            d.genre,
            getString(if (version == Trailers.Lang.SUB) R.string.lang_sub else R.string.lang_lat),
        ).joinToString("  ·  ")
        meta.text = metaText
        meta.isVisible = metaText.isNotEmpty()

        // Falls back to the list item's rating when details report zero or less; 7.4 formats as "★
        // 7.4 / 10", and Locale.ROOT keeps the dot as the decimal separator.
        val nota = if (d.rating > 0) d.rating else item.rating
        rating.isVisible = nota > 0
        rating.text = String.format(Locale.ROOT, "★ %.1f / 10", nota)

        plot.text = d.plot.orEmpty()
        plot.isVisible = !d.plot.isNullOrBlank()
        cast.text = d.cast?.let { getString(R.string.cast_label, it) }.orEmpty()
        cast.isVisible = !d.cast.isNullOrBlank()
        director.text = d.director?.let { getString(R.string.director_label, it) }.orEmpty()
        director.isVisible = !d.director.isNullOrBlank()

        backdrop.loadImage(d.backdrop, d.poster, item.image)
        // Episode rows get the same candidate images, in the same order, as the header.
        episodeAdapter.fallbackImages = listOf(d.backdrop, d.poster, item.image)
        // Sin token configurado, la búsqueda por tmdbId nunca se activa.
        btnTrailer.isVisible = Trailers.youtubeId(d.trailer) != null ||
            Config.TMDB_API_KEY.isNotBlank() && !d.tmdbId.isNullOrBlank()

        if (type == ContentType.SERIES) {
            seasonsLabel.isVisible = d.seasons.isNotEmpty()
            // Season chips appear only when there is more than one season to choose from.
            seasonList.isVisible = d.seasons.size > 1
            episodeList.isVisible = d.seasons.isNotEmpty()
            seasonAdapter.items = d.seasons.map { getString(R.string.season_n, it.number) }
            // Opens on the season that holds the next episode to watch, or on the first season.
            val start = nextEpisode()?.first ?: 0
            showSeason(start)
            seasonList.scrollToPosition(start)
        }
        updatePlayButton()
    }

    private fun showSeason(index: Int) {
        val list = details?.seasons ?: return
        // Out-of-range indexes, including any index on an empty season list, are ignored and leave
        // the current selection unchanged.
        if (index !in list.indices) return
        season = index
        seasonAdapter.select(index)
        episodeAdapter.items = list[index].episodes
    }

    // --- Episodios -----------------------------------------------------------

    /**
     * Siguiente episodio de "Continuar" (temporada, índice) según el último
     * reproducido; el primero de la primera temporada con episodios si nada se ha tocado;
     * null si no hay episodios.
     */
    private fun nextEpisode(): Pair<Int, Int>? {
        val list = details?.seasons ?: return null
        // Index of the first season that has any episode; null when no season has one.
        val first = list.indexOfFirst { it.episodes.isNotEmpty() }.takeIf { it >= 0 } ?: return null
        // Nothing played yet starts at the first episode of the first season that has episodes.
        val lastId = Library.lastEpisode(this, item.id) ?: return first to 0
        // Looks for the last-played episode id in every season, in order.
        list.forEachIndexed { s, current ->
            val ci = current.episodes.indexOfFirst { it.id == lastId }
            if (ci >= 0) {
                // An unfinished episode is resumed in place.
                if (!Library.isFinished(this, "e_$lastId")) return s to ci
                // A finished one moves on: the next episode in the season, else the first of the
                // next season if it has episodes, else it stays put. With season sizes [10, 8] and
                // index 9 of season 0 finished, the result is (1, 0).
                return when {
                    ci + 1 < current.episodes.size -> s to ci + 1
                    s + 1 < list.size && list[s + 1].episodes.isNotEmpty() -> s + 1 to 0
                    else -> s to ci
                }
            }
        }
        // The last id no longer matches any episode, so playback starts over at the first one.
        return first to 0
    }

    private fun updatePlayButton() {
        if (type == ContentType.MOVIES) {
            // Same "m_<id>" key that `play` gives the movie's QueueItem, so progress saved by the
            // player shows up here.
            val pos = Library.resumePosition(this, "m_${item.id}")
            btnPlay.text = if (pos > 0) getString(R.string.continue_at, formatClock(pos))
                           else getString(R.string.play)
        } else {
            val (s, ci) = nextEpisode() ?: run {
                btnPlay.text = getString(R.string.play)
                return
            }
            // A non-null nextEpisode() implies details is loaded with an episode at (s, ci).
            val seasonN = details!!.seasons[s].number
            val ep = details!!.seasons[s].episodes[ci]
            // Falls back to the 1-based position when the episode carries no positive number.
            val epN = if (ep.number > 0) ep.number else ci + 1
            val resume = Library.resumePosition(this, "e_${ep.id}") > 0
            btnPlay.text = getString(
                if (resume) R.string.continue_episode else R.string.play_episode,
                seasonN, epN
            )
        }
    }

    // --- Reproducción --------------------------------------------------------

    private fun play() {
        if (type == ContentType.MOVIES) {
            val d = details
            Library.addRecent(this, ContentType.MOVIES, item)
            PlayerActivity.start(
                this, listOf(
                    QueueItem(
                        title = title.text.toString(),
                        url = api.movieUrl(item.id, d?.ext ?: item.ext),
                        key = "m_${item.id}",
                    )
                ), 0, chooseQuality = false
            )
        } else {
            val (s, ci) = nextEpisode() ?: run {
                // A null result means either details are not loaded yet or the series has no
                // episodes.
                toast(this, getString(if (details == null) R.string.loading else R.string.no_episodes))
                return
            }
            playEpisodeAt(s, ci)
        }
    }

    private fun playEpisodeAt(seasonIndex: Int, episodeIndex: Int) {
        val list = details?.seasons ?: return
        val s = list.getOrNull(seasonIndex) ?: return
        if (episodeIndex !in s.episodes.indices) return
        Library.addRecent(this, ContentType.SERIES, item)
        val show = title.text.toString()
        // La cola entera de la temporada, empezando por el episodio elegido.
        val queue = s.episodes.mapIndexed { i, ep ->
            val epN = if (ep.number > 0) ep.number else i + 1
            QueueItem(
                title = "$show · T${s.number}E$epN · ${ep.title}",
                url = api.episodeUrl(ep),
                key = "e_${ep.id}",
                seriesId = item.id,
                episodeId = ep.id,
            )
        }
        // The start index picks the chosen episode inside the full-season queue.
        PlayerActivity.start(this, queue, episodeIndex, chooseQuality = false)
    }

    // --- Favoritos -----------------------------------------------------------

    private fun updateFavButton() {
        // Matches by id only, so any favorite with this id counts.
        val fav = Profiles.favorites(this, type).any { it.id == item.id }
        btnFav.setText(if (fav) R.string.fav_in else R.string.fav_add)
    }

    private fun toggleFavorite() {
        // The returned flag says whether the item is now a favorite, which picks the toast text.
        val added = Profiles.toggleFavorite(this, type, item)
        toast(this, getString(if (added) R.string.fav_added else R.string.fav_removed))
        updateFavButton()
    }

    // --- Trailer -------------------------------------------------------------

    private fun openTrailer() {
        val d = details ?: return
        // Disabled so repeated presses cannot start overlapping lookups; the `finally` block
        // enables it again after success, failure or cancellation.
        btnTrailer.isEnabled = false
        lifecycleScope.launch {
            try {
                // Passes the version detected from the title, so the lookup matches the language
                // shown in the metadata line.
                val resolved = Trailers.find(
                    tmdbId = d.tmdbId,
                    isSeries = type == ContentType.SERIES,
                    lang = version,
                    panelTrailer = d.trailer,
                )
                if (resolved == null) {
                    toast(this@DetailActivity, getString(R.string.no_trailer))
                } else {
                    // The two parts of the resolved pair go to the dialog unchanged.
                    TrailerDialog(this@DetailActivity, resolved.first, resolved.second).show()
                }
            } finally {
                btnTrailer.isEnabled = true
            }
        }
    }
}
