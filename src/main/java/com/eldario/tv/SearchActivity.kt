/*
 * Runs a search screen that looks up movies, series and live channels in per-type search indexes
 * and merges the hits into one poster grid. onCreate builds the filter chips, and each chip click
 * goes through selectFilter, which updates the filter, the favorites set and the poster ratio,
 * then preloads missing indexes and reruns the search. Typing is debounced through schedule, which
 * cancels the previous job so only the latest query's runSearch writes to the grid. runSearch
 * fills typeOf, which open, toggleFavorite and the adapter callbacks read to learn each item's
 * type.
 */
package com.eldario.tv

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Global search across movies, series and live channels, with a type filter. */
class SearchActivity : AppCompatActivity() {

    private lateinit var api: XtreamApi
    private var filter: ContentType? = null          // null = all types

    /**
     * Rebuilt on every search. If the same id is returned for two types, the type searched later
     * overwrites the earlier one.
     */
    private val typeOf = HashMap<String, ContentType>()              // id → its type
    /**
     * Holds favorites only for the types the current filter covers, so it is recomputed whenever
     * the filter or a favorite changes.
     */
    private var favIds: Set<String> = emptySet()                      // favorites for the filter
    private var searchJob: Job? = null
    private var preloadJob: Job? = null

    private val chips = mutableListOf<TextView>()
    private val filters = listOf<ContentType?>(null, ContentType.MOVIES, ContentType.SERIES, ContentType.LIVE)

    /**
     * The callbacks open an item, toggle its favorite, report favorite state, and mark live items.
     * A type prefix appears only when all types are shown together.
     */
    private val adapter = PosterAdapter(
        { open(it) },
        { toggleFavorite(it) },
        { favIds.contains(it.id) },
        { if (filter == null) typePrefix(typeOf[it.id]) else "" },
        { typeOf[it.id] == ContentType.LIVE }
    )

    private lateinit var query: EditText
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var grid: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no stored api the activity finishes, and the return skips layout setup entirely.
        api = Prefs.api(this) ?: run { finish(); return }
        // valueOf throws if the extra is not an exact ContentType name.
        filter = intent.getStringExtra(EXTRA_TYPE)?.let { ContentType.valueOf(it) }
        setContentView(R.layout.activity_search)

        query = findViewById(R.id.query)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        grid = findViewById(R.id.results)

        grid.layoutManager = GridLayoutManager(this, gridColumns(this, if (isPortrait(this)) 105 else 120, 0))
        grid.itemAnimator = null
        grid.setHasFixedSize(true)
        grid.adapter = adapter

        val chipRow = findViewById<LinearLayout>(R.id.type_row)
        val labels = listOf(R.string.search_all, R.string.movies, R.string.series, R.string.live_tv)
        labels.forEachIndexed { i, res ->
            val chip = LayoutInflater.from(this).inflate(R.layout.item_chip, chipRow, false) as TextView
            chip.setText(res)
            chip.setOnClickListener { selectFilter(filters[i], search = true) }
            chips.add(chip)
            chipRow.addView(chip)
        }
        // Marks the initial chip and favorites without searching, because the query is still
        // empty.
        selectFilter(filter, search = false)

        // Each keystroke restarts a 250 ms wait, so a search only runs once typing pauses.
        query.doAfterTextChanged { schedule(250) }
        query.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE) {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(query.windowToken, 0)
                // Returning true consumes the action so the IME does not handle it again.
                schedule(0); true
            } else false
        }
        status.setText(R.string.min_chars)
        query.requestFocus()
        preload()
    }

    private fun typePrefix(t: ContentType?): String = when (t) {
        ContentType.LIVE -> "📺 "
        ContentType.SERIES -> "🎞 "
        else -> ""
    }

    /** The types the current filter searches (all three when no filter is set). */
    private fun typesToSearch(): List<ContentType> =
        filter?.let { listOf(it) } ?: listOf(ContentType.MOVIES, ContentType.SERIES, ContentType.LIVE)

    /** Pre-index whatever isn't cached yet. */
    private fun preload() {
        // Only one preload runs at a time. A new filter restarts it over the new set of types.
        preloadJob?.cancel()
        preloadJob = lifecycleScope.launch {
            for (t in typesToSearch()) {
                if (SearchIndex.cached(api, t) == null) {
                    // Cancellation is rethrown so the coroutine really stops. Other failures are
                    // ignored here, because runSearch calls get again and shows the error.
                    try { SearchIndex.get(api, t) } catch (e: CancellationException) { throw e }
                    catch (e: Exception) { /* best-effort */ }
                }
            }
        }
    }

    private fun selectFilter(t: ContentType?, search: Boolean) {
        filter = t
        chips.forEachIndexed { i, chip -> chip.isActivated = filters[i] == t }
        adapter.ratio = if (t == ContentType.LIVE) 1f else 1.5f
        favIds = typesToSearch().flatMap { Profiles.favorites(this, it) }.map { it.id }.toSet()
        if (search) { preload(); schedule(0) }
    }

    private fun schedule(delayMs: Long) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            if (delayMs > 0) delay(delayMs)
            runSearch()
        }
    }

    private suspend fun runSearch() {
        val q = query.text.toString().trim()
        // The length is counted after normalizing and removing spaces. For example, "a b" becomes
        // "ab" with length 2 and is searched, while " a " becomes "a" and clears the grid.
        if (normalize(q).replace(" ", "").length < 2) {
            adapter.items = emptyList()
            status.setText(R.string.min_chars)
            return
        }
        progress.visibility = View.VISIBLE
        val merged = mutableListOf<StreamItem>()
        // Cleared before the loop so typeOf only describes the current results.
        typeOf.clear()
        try {
            for (t in typesToSearch()) {
                if (SearchIndex.cached(api, t) == null) status.setText(R.string.preparing_search)
                val index = SearchIndex.get(api, t) { done, total ->
                    status.text = getString(R.string.preparing_progress, done, total)
                }
                // With all types merged, each type is capped at 80 hits, so at most 240 in total.
                // A single type allows up to 200.
                val hits = SearchIndex.search(index, q, if (filter == null) 80 else 200)
                hits.forEach { typeOf[it.id] = t }
                merged += hits
                // The grid is refreshed after each type, so movie hits appear while a later index
                // is still being built.
                adapter.items = merged.toList()
                status.text = getString(R.string.results_n, merged.size)
            }
            if (merged.isEmpty()) status.setText(R.string.no_results)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status.text = friendly(e)
        } finally {
            // Runs on cancellation too, so the spinner never stays visible.
            progress.visibility = View.GONE
        }
    }

    private fun open(position: Int) {
        val item = adapter.items.getOrNull(position) ?: return
        // Falls back to the active filter, then to MOVIES, when the item's type is unknown.
        val type = typeOf[item.id] ?: filter ?: ContentType.MOVIES
        if (type == ContentType.LIVE) {
            // Every live result in grid order becomes the player queue. If the item is not found,
            // playback starts at index 0.
            val live = adapter.items.filter { typeOf[it.id] == ContentType.LIVE }
            Library.addRecent(this, ContentType.LIVE, item)
            PlayerActivity.start(
                this,
                live.map { QueueItem(it.name, api.liveUrl(it.id), recent = it) },
                live.indexOfFirst { it.id == item.id }.coerceAtLeast(0),
                true
            )
        } else {
            DetailActivity.start(this, type, item)
        }
    }

    private fun toggleFavorite(position: Int) {
        val item = adapter.items.getOrNull(position) ?: return
        // Without a known type or an active filter the item cannot be favorited, so nothing
        // happens.
        val type = typeOf[item.id] ?: filter ?: return
        val added = Profiles.toggleFavorite(this, type, item)
        favIds = typesToSearch().flatMap { Profiles.favorites(this, it) }.map { it.id }.toSet()
        toast(this, getString(if (added) R.string.fav_added else R.string.fav_removed))
        // Only this cell is rebound, so it picks up the new favIds.
        adapter.notifyItemChanged(position)
    }

    companion object {
        const val EXTRA_TYPE = "type"
    }
}
