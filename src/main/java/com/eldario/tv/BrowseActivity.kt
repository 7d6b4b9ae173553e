/*
 * Shows one content type (movies or series) as a poster grid, filtered by a category list built
 * from two local entries (continue watching, favorites) followed by the server's categories.
 * Choosing a category goes through onCategory, which either shows a local list at once or launches
 * a network load; every list then passes through show, which stores it in rawItems and either
 * displays it as is or hands it to applySort for a background sort. loadJob and sortJob are
 * cancelled whenever a newer category or list arrives, so a stale result never replaces a newer
 * one. The chosen category, sort mode, scroll position and panel state are saved in the instance
 * state and consumed once after categories load.
 */
package com.eldario.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists items of a section (movies or series) with poster cards. Two-pane layout:
 * a category list and a poster grid. In portrait the category list is a horizontal
 * chip strip. Outside portrait the category panel is shown/hidden with LEFT/RIGHT
 * arrows: LEFT from the first column of the grid opens the panel, RIGHT from a
 * category returns to the grid.
 */
class BrowseActivity : AppCompatActivity() {

    private lateinit var api: XtreamApi
    private lateinit var type: ContentType

    private lateinit var grid: RecyclerView
    private lateinit var categoryList: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var categoryAdapter: TextListAdapter

    /**
     * Favorite marks are computed through the third lambda at bind time, so replacing favIds and
     * then notifying the adapter is enough to refresh a card's mark.
     */
    private val itemAdapter: PosterAdapter =
        PosterAdapter({ pos -> onItem(pos) }, { pos -> toggleFavorite(pos) }, { item -> favIds.contains(item.id) })
    private var categories: List<Category> = emptyList()
    /**
     * Stays -1 until loadCategories picks a start, which is why readers use getOrNull or
     * coerceAtLeast.
     */
    private var currentCategory: Int = -1
    /**
     * Non-null only while a server category's items are loading; loadCategories checks it so it
     * never hides the spinner that load still needs.
     */
    private var loadJob: Job? = null
    private var sortJob: Job? = null
    private var restoreCategoryId: String? = null
    /**
     * Unsorted copy of the shown list; each re-sort starts from it, so switching back to server
     * order restores the original sequence.
     */
    private var rawItems: List<StreamItem> = emptyList()
    /**
     * -1 means nothing to restore; consumed by takeRestoreScroll.
     */
    private var restoreScroll: Int = -1
    private var sortMode: Int = 0          // 0 recent, 1 rating, 2 A-Z, 3 server

    private lateinit var categoryPanel: View
    private lateinit var categoryTab: TextView
    private var collapsed: Boolean = true   // TV only; portrait uses the inline strip

    private val sortViews = ArrayList<TextView>()
    private var favIds: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return leaves onCreate before any view is bound, so no other method may run for a
        // finished activity.
        api = Prefs.api(this) ?: run { finish(); return }
        // A missing extra defaults to MOVIES; valueOf throws for a name that is not a ContentType.
        type = ContentType.valueOf(intent.getStringExtra(EXTRA_TYPE) ?: ContentType.MOVIES.name)
        setContentView(R.layout.activity_browse)

        findViewById<TextView>(R.id.section_title)
            .setText(if (type == ContentType.MOVIES) R.string.movies else R.string.series)
        progress = findViewById(R.id.progress)
        empty = findViewById(R.id.empty)

        findViewById<View>(R.id.btn_search).apply {
            zoomOnFocus(this, 1.10f)
            setOnClickListener {
                startActivity(Intent(this@BrowseActivity, SearchActivity::class.java)
                    .putExtra(EXTRA_TYPE, type.name))
            }
        }

        // onSelect hides the panel after loading; setCategoriesVisible ignores this in portrait.
        categoryAdapter = TextListAdapter(
            layout = if (isPortrait(this)) R.layout.item_chip else R.layout.item_text,
            onSelect = { pos -> onCategory(pos); setCategoriesVisible(false) },
        )
        // Must run before anything calls updateCategoryTab or setCategoriesVisible, both of which
        // use the lateinit panel and tab.
        setupCategoryTab()
        categoryList = findViewById<RecyclerView>(R.id.categories).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
                this@BrowseActivity,
                if (isPortrait(this@BrowseActivity)) RecyclerView.HORIZONTAL
                else RecyclerView.VERTICAL,
                false,
            )
            itemAnimator = null
            adapter = categoryAdapter
        }

        grid = findViewById<RecyclerView>(R.id.items).apply {
            layoutManager = GridLayoutManager(
                this@BrowseActivity,
                gridColumns(this@BrowseActivity, if (isPortrait(this@BrowseActivity)) 105 else 110, 0),
            )
            itemAnimator = null
            setHasFixedSize(true)
            setItemViewCacheSize(24)
            adapter = itemAdapter
        }

        savedInstanceState?.let {
            restoreCategoryId = it.getString("cat")
            sortMode = it.getInt("sort", 0)
            restoreScroll = it.getInt("pos", -1)
            // restoreCollapsed is declared further down but is initialized at construction, so
            // assigning it here is valid.
            restoreCollapsed = it.getBoolean("collapsed", true)
        }
        // Runs after sortMode is restored so the activated chip matches the saved sort.
        buildSortRow()
        favIds = Profiles.favorites(this, type).map { it.id }.toSet()

        loadCategories()
    }

    /** Outside portrait, LEFT from the first grid column opens categories while the panel is
     *  closed; RIGHT from a category returns to the grid. Portrait keeps the default d-pad. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!isPortrait(this) && event.action == KeyEvent.ACTION_DOWN) {
            val focus = currentFocus
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (collapsed && focus != null) {
                        // Returns the grid child that contains the focused view, or null when
                        // focus is outside the grid.
                        val holder = grid.findContainingItemView(focus)
                        if (holder != null) {
                            val pos = grid.getChildAdapterPosition(holder)
                            val cols = (grid.layoutManager as GridLayoutManager).spanCount
                            // With 5 columns, positions 0, 5 and 10 open the panel while 7 falls
                            // through to normal left movement; NO_POSITION (-1) gives -1 % 5 = -1
                            // and is ignored.
                            if (pos % cols == 0) { setCategoriesVisible(true); return true }
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Only a key press made while a category row has focus closes the panel, so
                    // RIGHT inside the grid still moves between posters.
                    if (!collapsed && focus != null && categoryList.findContainingItemView(focus) != null) {
                        setCategoriesVisible(false); return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("cat", categories.getOrNull(currentCategory)?.id)
        outState.putInt("sort", sortMode)
        outState.putBoolean("collapsed", collapsed)
        // The first visible item is what takeRestoreScroll later scrolls back to.
        outState.putInt("pos", (grid.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: -1)
    }

    /**
     * Read once by loadCategories and then reset to true.
     */
    private var restoreCollapsed: Boolean = true

    /**
     * Returning from another screen may have changed favorites or playback progress; the two local
     * categories are rebuilt, while server lists only rebind to refresh favorite marks.
     */
    override fun onRestart() {
        super.onRestart()
        favIds = Profiles.favorites(this, type).map { it.id }.toSet()
        val cat = categories.getOrNull(currentCategory)?.id
        if (cat == FAV_ID || cat == CONTINUE_ID) onCategory(currentCategory) else itemAdapter.notifyDataSetChanged()
    }

    private fun buildSortRow() {
        val row = findViewById<LinearLayout>(R.id.sort_row)
        val labels = listOf(R.string.sort_recent, R.string.sort_rating, R.string.sort_az, R.string.sort_server)
        labels.forEachIndexed { i, label ->
            val tv = (LayoutInflater.from(this).inflate(R.layout.item_chip_small, row, false) as TextView).apply {
                setText(label)
                // Activates only the clicked chip and re-sorts whatever rawItems currently holds.
                setOnClickListener { sortMode = i; sortViews.forEachIndexed { j, v -> v.isActivated = j == i }; applySort() }
                isActivated = i == sortMode
                sortViews.add(this)
            }
            row.addView(tv)
        }
    }

    private fun applySort() {
        // Captured before launch so the background sort works on the list current at call time.
        val loaded = rawItems
        // A newer sort or list replaces an unfinished one, so it never lands after them.
        sortJob?.cancel()
        sortJob = lifecycleScope.launch {
            val list = withContext(Dispatchers.Default) {
                // Modes 0 and 1 put the newest or highest rated first, 2 orders by normalized
                // name, and 3 keeps the server order.
                when (sortMode) {
                    0 -> loaded.sortedByDescending { it.added }
                    1 -> loaded.sortedByDescending { it.rating }
                    2 -> loaded.sortedBy { normalize(it.name) }
                    else -> loaded
                }
            }
            // Runs back on the main thread, since lifecycleScope dispatches there.
            itemAdapter.items = list
            // takeRestoreScroll normally returns 0, so a re-sort jumps to the top unless a saved
            // position is pending.
            grid.scrollToPosition(takeRestoreScroll())
        }
    }

    private fun loadCategories() {
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            try {
                val special = listOf(
                    Category(CONTINUE_ID, getString(R.string.continue_watching)),
                    Category(FAV_ID, getString(R.string.favorites)),
                )
                // Local entries come first, so indices 0 and 1 are continue and favorites and
                // server categories start at 2.
                categories = special + api.categories(type)
                categoryAdapter.items = categories.map { it.name }
                val restoreIdx = restoreCategoryId?.let { id -> categories.indexOfFirst { it.id == id } } ?: -1
                restoreCategoryId = null
                // A restored id that still exists wins; otherwise a non-empty continue list gives
                // 0; a server with no categories leaves size 2, so favorites (1) is chosen; else
                // the first server category (2).
                val start = when {
                    restoreIdx >= 0 -> restoreIdx
                    continueList().isNotEmpty() -> 0
                    categories.size <= 2 -> 1
                    else -> 2
                }
                onCategory(start)
                categoryList.scrollToPosition(start)
                if (!isPortrait(this@BrowseActivity)) {
                    // Restore the panel state saved in the instance state.
                    setCategoriesVisible(!restoreCollapsed)
                    restoreCollapsed = true
                } else {
                    // Posted so the row exists after layout before it is asked for focus.
                    categoryList.post {
                        (categoryList.findViewHolderForAdapterPosition(start)?.itemView
                            ?: categoryList.getChildAt(0))?.requestFocus()
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing an error toast.
                throw e
            } catch (e: Exception) {
                toast(this@BrowseActivity, friendly(e))
            } finally {
                // A non-null loadJob means onCategory started an item load that manages the
                // spinner itself.
                if (loadJob == null) progress.visibility = View.GONE
            }
        }
    }

    /**
     * Movies use playback progress; series use the recently watched list.
     */
    private fun continueList(): List<StreamItem> =
        if (type == ContentType.MOVIES) Library.continueMovies(this) else Library.recents(this, ContentType.SERIES)

    private fun onCategory(position: Int) {
        if (position !in categories.indices) return
        currentCategory = position
        categoryAdapter.select(position)
        // Cancelling the previous load keeps a slower, older response from replacing this
        // category's items.
        loadJob?.cancel()
        loadJob = null
        updateCategoryTab()
        val cat = categories[position]
        if (cat.id == CONTINUE_ID) {
            show(continueList(), R.string.no_continue)
            progress.visibility = View.GONE
            return
        }
        if (cat.id == FAV_ID) {
            show(Profiles.favorites(this, type), R.string.no_favorites)
            progress.visibility = View.GONE
            return
        }
        // Clears the grid and hides the empty message so nothing misleading shows while loading.
        show(emptyList(), R.string.empty)
        empty.visibility = View.GONE
        loadJob = lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            try {
                show(api.items(type, cat.id), R.string.empty)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(this@BrowseActivity, friendly(e))
            } finally {
                // A cancelled job leaves the spinner alone, because the newer job has already made
                // it visible.
                if (isActive) progress.visibility = View.GONE
            }
        }
    }

    private fun show(items: List<StreamItem>, emptyMsg: Int) {
        rawItems = items
        // A pending sort from the previous list is dropped so it cannot overwrite this one.
        sortJob?.cancel()
        empty.setText(emptyMsg)
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Server order stays as-is; only real lists get the user's sort applied.
        val cat = categories.getOrNull(currentCategory)?.id
        val special = cat == CONTINUE_ID || cat == FAV_ID
        if (sortMode == 3 || special) {
            itemAdapter.items = items
            val pos = takeRestoreScroll()
            // Only a pending restore scrolls; 0 leaves the grid where it is.
            if (pos > 0) grid.scrollToPosition(pos)
        } else {
            applySort()
        }
    }

    /** Show/hide the category panel. Does nothing in portrait. */
    private fun setCategoriesVisible(show: Boolean) {
        // Portrait has no panel to toggle, and collapsed keeps its value.
        if (isPortrait(this)) return
        collapsed = !show
        categoryPanel.visibility = if (show) View.VISIBLE else View.GONE
        updateCategoryTab()
        if (show) {
            // currentCategory can still be -1 before categories load.
            categoryList.scrollToPosition(currentCategory.coerceAtLeast(0))
            categoryList.post {
                (categoryList.findViewHolderForAdapterPosition(currentCategory)?.itemView
                    ?: categoryList.getChildAt(0))?.requestFocus()
            }
        } else {
            // Posted so focus lands on a child that exists after the grid's next layout.
            grid.post { grid.getChildAt(0)?.requestFocus() }
        }
    }

    private fun updateCategoryTab() {
        // Blank name until categories load.
        val name = categories.getOrNull(currentCategory)?.name ?: ""
        categoryTab.text = getString(R.string.categories_button, name)
    }

    private fun setupCategoryTab() {
        categoryPanel = findViewById(R.id.category_panel)
        categoryTab = findViewById(R.id.category_tab)
        zoomOnFocus(categoryTab, 1.04f)
        // collapsed is passed as the show flag, so each click flips the panel.
        categoryTab.setOnClickListener { setCategoriesVisible(collapsed) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes an open panel first; otherwise the callback disables itself and
                // re-dispatches so the default back handling runs, and it stays disabled
                // afterward.
                if (!collapsed && !isPortrait(this@BrowseActivity)) setCategoriesVisible(false)
                else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    /** Returns the saved scroll position once and clears it; 0 while there are no items. */
    private fun takeRestoreScroll(): Int {
        // An empty list does not consume the saved position, so the restore waits for a list with
        // items.
        if (rawItems.isEmpty()) return 0
        val pos = restoreScroll.coerceAtLeast(0)
        restoreScroll = -1
        return pos
    }

    private fun onItem(position: Int) {
        // getOrNull ignores a position that no longer exists after the list changed.
        val item = itemAdapter.items.getOrNull(position) ?: return
        DetailActivity.start(this, type, item)
    }

    private fun toggleFavorite(position: Int) {
        val item = itemAdapter.items.getOrNull(position) ?: return
        val added = Profiles.toggleFavorite(this, type, item)
        // Re-read from Profiles so the adapter's favorite predicate sees the new state.
        favIds = Profiles.favorites(this, type).map { it.id }.toSet()
        toast(this, getString(if (added) R.string.fav_added else R.string.fav_removed))
        // If we're in the Favorites category, refresh the list so removal takes effect.
        if (categories.getOrNull(currentCategory)?.id == FAV_ID) onCategory(currentCategory)
        else itemAdapter.notifyItemChanged(position)
    }

    companion object {
        const val EXTRA_TYPE = "type"
        /**
         * Compared against category ids to spot the two local categories, which never go to the
         * server.
         */
        private const val CONTINUE_ID = "__continue"
        private const val FAV_ID = "__fav"
    }
}
