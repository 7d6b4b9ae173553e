/*
 * Builds the home screen: it checks for a saved API and profile, wires the navigation bar and hero
 * buttons, refreshes the account expiry and loads a featured catalog. loadCatalog fills movieRows,
 * seriesRows and heroItems, then calls renderRows to rebuild the poster rows and startHero to run
 * a rotation coroutine over heroItems. During each hero turn a trailer may play in a WebView. The
 * WebView's JavaScript reports back through HeroBridge into volatile fields, which the rotation
 * loop polls. onStop cancels the rotation and destroys the WebView, and onStart resumes the
 * rotation once heroItems exist. loadAccount may swap api for a failover server and reload the
 * catalog.
 */
package com.eldario.tv

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

class HomeActivity : AppCompatActivity() {

    /**
     * Reassigned by loadAccount on failover, so every later catalog, details and URL call goes to
     * the replacement server.
     */
    private lateinit var api: XtreamApi
    private lateinit var scroll: NestedScrollView
    private lateinit var rows: LinearLayout
    private lateinit var heroImage: ImageView
    private lateinit var heroTitle: TextView
    private lateinit var heroMeta: TextView
    private lateinit var heroPlot: TextView
    private lateinit var heroInfo: View
    private lateinit var heroPlay: View
    private lateinit var heroVideo: FrameLayout
    /**
     * Created lazily by the first trailer, reused by later trailers, and set back to null by
     * destroyHeroWeb.
     */
    private var heroWeb: WebView? = null
    @Volatile private var trailerStartedAt = 0L

    /**
     * The item currently shown in the hero, used by the play and info buttons; heroExt prefers the
     * extension from details over the list item's.
     */
    private var heroItem: StreamItem? = null
    private var heroExt: String? = null

    /**
     * Each pair is a category name and up to 30 items. The first movie row also seeds heroItems
     * and the best-rated row.
     */
    private var movieRows: List<Pair<String, List<StreamItem>>> = emptyList()
    private var seriesRows: List<Pair<String, List<StreamItem>>> = emptyList()
    private var heroItems: List<StreamItem> = emptyList()
    private var heroJob: Job? = null
    /**
     * Advanced modulo heroItems.size and kept across stop/start, so the rotation resumes at the
     * next item instead of restarting.
     */
    private var heroIndex = 0
    /**
     * Set by HeroBridge.ended or error, or when no WebView could be created; any of these ends the
     * current trailer turn.
     */
    @Volatile private var trailerEnded = false
    /**
     * Maximum playing time once the trailer starts; reset to 30 s per trailer and recomputed from
     * the reported duration.
     */
    @Volatile private var trailerLimitMs = 30000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved credentials the login screen opens and this activity finishes; the same
        // pattern sends users without a current profile to the profile picker.
        api = Prefs.api(this) ?: return goTo(LoginActivity::class.java).also { finish() }
        val profile = Profiles.current(this) ?: return goTo(ProfilesActivity::class.java).also { finish() }
        setContentView(R.layout.activity_home)

        scroll = findViewById(R.id.scroll)
        rows = findViewById(R.id.rows_container)
        heroImage = findViewById(R.id.hero_image)
        heroTitle = findViewById(R.id.hero_title)
        heroMeta = findViewById(R.id.hero_meta)
        heroPlot = findViewById(R.id.hero_plot)
        heroPlay = findViewById(R.id.hero_play)
        heroInfo = findViewById(R.id.hero_info)
        heroVideo = findViewById(R.id.hero_video)
        val dm = resources.displayMetrics
        // Portrait hero height is 1.15 × screen width (1080 px wide → 1242 px); landscape height
        // is 0.62 × screen height.
        findViewById<View>(R.id.hero).layoutParams.height =
            ((if (isPortrait(this@HomeActivity)) dm.widthPixels * 1.15f else dm.heightPixels * 0.62f).toInt())
        if (isPortrait(this)) findViewById<View>(R.id.hero_shade).visibility = View.GONE

        findViewById<View>(R.id.nav_home).isActivated = true
        nav(R.id.nav_home) { scroll.smoothScrollTo(0, 0); heroPlay.requestFocus() }
        nav(R.id.nav_live) { goTo(LiveActivity::class.java) }
        nav(R.id.nav_movies) { openBrowse(ContentType.MOVIES) }
        nav(R.id.nav_series) { openBrowse(ContentType.SERIES) }
        nav(R.id.nav_sports) { startActivity(Intent(this, LiveActivity::class.java).putExtra(LiveActivity.EXTRA_SPORTS, true)) }
        nav(R.id.nav_search) { goTo(SearchActivity::class.java) }
        nav(R.id.nav_settings) { goTo(SettingsActivity::class.java) }

        val nProfile = findViewById<TextView>(R.id.nav_profile)
        nProfile.text = profile.avatar
        zoomOnFocus(nProfile, 1.10f)
        nProfile.setOnClickListener { goTo(ProfilesActivity::class.java); finish() }

        zoomOnFocus(heroPlay, 1.05f)
        zoomOnFocus(heroInfo, 1.05f)
        heroPlay.setOnClickListener { playHero() }
        heroInfo.setOnClickListener { heroItem?.let { DetailActivity.start(this, ContentType.MOVIES, it) } }

        // Placeholder until the first showHero replaces it; the logo is fitted whole, while later
        // images switch to CENTER_CROP.
        heroTitle.text = getString(R.string.app_name)
        heroImage.setImageResource(R.drawable.logo_full)
        heroImage.scaleType = ImageView.ScaleType.FIT_CENTER
        heroPlay.requestFocus()

        // Mensaje remoto de la app (canal de avisos).
        RemoteConfig.message(this)?.let {
            findViewById<TextView>(R.id.announcement).apply { text = it; visibility = View.VISIBLE }
        }

        // Rows built from local library and favorites appear at once; catalog rows are added when
        // loadCatalog finishes and calls renderRows again.
        renderRows()
        loadAccount()
        loadCatalog()
    }

    private fun nav(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    /**
     * Rebuilds the rows when returning from another screen so continue-watching, recents and
     * favorites reflect changes made there.
     */
    override fun onRestart() { super.onRestart(); renderRows() }

    /**
     * On the first start heroItems is still empty, so the rotation is started later by loadCatalog
     * instead.
     */
    override fun onStart() { super.onStart(); if (heroItems.isNotEmpty()) startHero() }
    /**
     * Stopping the rotation and destroying the WebView keeps trailers from playing in the
     * background; the next trailer creates a fresh WebView.
     */
    override fun onStop() { super.onStop(); heroJob?.cancel(); destroyHeroWeb() }

    private fun goTo(cls: Class<*>) = startActivity(Intent(this, cls))
    private fun openBrowse(type: ContentType) = startActivity(Intent(this, BrowseActivity::class.java).putExtra(BrowseActivity.EXTRA_TYPE, type.name))

    /**
     * Shows the cached expiry warning immediately, then logs in to refresh the stored expiry and
     * re-renders the warning.
     */
    private fun loadAccount() {
        findViewById<View>(R.id.clock).visibility = View.GONE
        val account = findViewById<TextView>(R.id.account)
        showWarning(this, account)
        lifecycleScope.launch {
            try {
                // If login fails with an IOException, Servers.failover supplies another server or
                // the original error is rethrown. The replacement becomes api and the catalog is
                // reloaded from it before logging in there.
                val acc = try { api.login() } catch (e: IOException) {
                    // El servidor no responde → cambiar a uno que responda
                    val replacement = Servers.failover(this@HomeActivity) ?: throw e
                    api = replacement
                    loadCatalog()
                    replacement.login()
                }
                Prefs.setExpiry(this@HomeActivity, acc.expiry)
                showWarning(this@HomeActivity, account)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { if (e !is IOException) { account.text = friendly(e); account.visibility = View.VISIBLE } }
        }
    }

    private fun showWarning(context: Context, account: TextView) {
        // With no warning the text is cleared and the view hidden; the warning color is applied
        // only when a warning exists.
        val w = Prefs.expiryWarning(context)
        account.text = w ?: ""
        account.visibility = if (w != null) View.VISIBLE else View.GONE
        if (w != null) account.setTextColor(ContextCompat.getColor(context, R.color.warning))
    }

    /** Elige categorías destacadas (coincidencia por nombre) para sembrar Películas/Series. */
    private fun pickFeatured(cats: List<Category>, max: Int): List<Category> {
        // Keys are matched as substrings of normalize(name). If no category matches, the first max
        // categories in server order are used instead, e.g. five unmatched categories with max 2
        // give the first two.
        val keys = listOf("estreno", "mas vist", "popular", "tendencia", "top", "nuevo", "recien")
        val matched = cats.filter { c -> keys.any { normalize(c.name).contains(it) } }
        return (matched.ifEmpty { cats }).take(max)
    }

    private fun loadCatalog() {
        // Categories and items are fetched one after another; any failure aborts the whole load
        // with a toast and leaves the previous rows and hero items untouched.
        lifecycleScope.launch {
            try {
                // Categorías relevantes por nombre, cada una con sus 30 mejor calificadas
                val movies = pickFeatured(api.categories(ContentType.MOVIES), 2)
                // Each chosen category keeps its 30 highest-rated items, and categories that come
                // back empty are dropped.
                val mRows = movies.map { c -> c.name to api.items(ContentType.MOVIES, c.id).sortedByDescending { it.rating }.take(30) }
                    .filter { it.second.isNotEmpty() }
                val series = pickFeatured(api.categories(ContentType.SERIES), 1)
                val sRows = series.map { c -> c.name to api.items(ContentType.SERIES, c.id).sortedByDescending { it.rating }.take(30) }
                    .filter { it.second.isNotEmpty() }
                movieRows = mRows
                seriesRows = sRows

                // The hero cycles through the first six items of the first movie row; with no
                // movie rows it stays empty and startHero returns at once.
                heroItems = mRows.firstOrNull()?.second?.take(6) ?: emptyList()
                renderRows()
                startHero()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(this@HomeActivity, friendly(e)) }
        }
    }

    private fun startHero() {
        // Cancelling first guarantees only one rotation loop runs, since loadCatalog can call this
        // more than once after a failover.
        heroJob?.cancel()
        if (heroItems.isEmpty()) return
        heroJob = lifecycleScope.launch {
            while (isActive) {
                // Each turn shows the item, waits 3.5 s, plays a trailer or waits 5.5 s more,
                // holds while a hero button has focus, then advances.
                val videoId = showHero(heroItems[heroIndex % heroItems.size])
                delay(3500)                       // afiche/info visibles un momento antes del video
                // Trailer solo en horizontal y si el modo no está apagado; en vertical se queda la portada.
                if (videoId != null && !isPortrait(this@HomeActivity) && Prefs.heroTrailerMode(this@HomeActivity) != "off") {
                    playHeroTrailer(videoId, mute = Prefs.heroTrailerMode(this@HomeActivity) == "mute")
                    val started = System.currentTimeMillis()
                    // Polls every 500 ms. The turn ends when the trailer ends or errors, when
                    // playback has not started within 15 s of loading, or when it has played
                    // longer than trailerLimitMs.
                    while (isActive && !trailerEnded &&
                        (trailerStartedAt != 0L || System.currentTimeMillis() - started <= 15000L) &&
                        (trailerStartedAt <= 0L || System.currentTimeMillis() - trailerStartedAt <= trailerLimitMs)) {
                        delay(500)
                    }
                    // Fades the video out, then pauses 800 ms before the focus hold and the next
                    // item.
                    stopHeroTrailer()
                    delay(800)
                } else delay(5500)
                // Pausa mientras el usuario navega el hero (no cambiar bajo el cursor)
                while (isActive && (heroPlay.hasFocus() || heroInfo.hasFocus())) delay(1000)
                heroIndex = (heroIndex + 1) % heroItems.size
            }
        }
    }

    /**
     * Trailer de la portada vía YouTube dentro de un WebView flotante.
     */
    private fun playHeroTrailer(videoId: String, mute: Boolean) {
        // Per-trailer state is reset before loading so values left by the previous trailer cannot
        // end this turn immediately.
        trailerEnded = false
        trailerStartedAt = 0L
        trailerLimitMs = 30000L
        val web = heroWeb ?: try { WebView(this) } catch (e: Exception) { null }
        // If the WebView cannot be created, marking the trailer ended makes the polling loop
        // finish at once and the hero moves on.
        if (web == null) { trailerEnded = true; return }
        if (heroWeb == null) {
            heroWeb = web
            web.isFocusable = false; web.isFocusableInTouchMode = false
            TrailerHtml.setUp(web, HeroBridge())
            // Sizes are clamped to at least 1 in case the container has not been laid out yet.
            val w = heroVideo.width.coerceAtLeast(1)
            val h = heroVideo.height.coerceAtLeast(1)
            // The 16:9 frame is widened to cover the container: 1920×670 gives vw = max(1920,
            // 1191) = 1920 and a height of 1080, centred.
            val vw = maxOf(w, h * 16 / 9)   // centrado y recortado para cubrir el área
            heroVideo.addView(web, FrameLayout.LayoutParams(vw, vw * 9 / 16, Gravity.CENTER))
        }
        // The video stays invisible while loading; HeroBridge.playing fades it in, so the poster
        // shows until playback actually starts.
        heroVideo.alpha = 0f
        web.loadDataWithBaseURL("https://player.example/", TrailerHtml.build(videoId, fullscreen = false, mute = mute), "text/html", "utf-8", null)
    }

    /** El JS avisa al arrancar la reproducción (→ fundido al video) y al terminar (→ fin del turno). */
    inner class HeroBridge {
        @JavascriptInterface fun playing(durationSecs: Double) {
            // Only the first playing report sets the start time and limit. The limit is half the
            // duration clamped to 15–40 s: a 50 s trailer gives 25 s, and a 120 s trailer gives 40
            // s.
            if (trailerStartedAt == 0L) {
                trailerStartedAt = System.currentTimeMillis()
                if (durationSecs > 0.0) trailerLimitMs = ((durationSecs * 1000) / 2).toLong().coerceIn(15000L, 40000L)
            }
            runOnUiThread { heroVideo.animate().alpha(1f).setDuration(700).start() }
        }
        @JavascriptInterface fun ended() { trailerEnded = true }
        @JavascriptInterface fun error(code: Int) { trailerEnded = true }
    }

    private fun stopHeroTrailer() {
        // Blanking the page after the fade stops playback while keeping the WebView for the next
        // trailer.
        heroVideo.animate().alpha(0f).setDuration(400).withEndAction { heroWeb?.loadUrl("about:blank") }.start()
    }

    private fun destroyHeroWeb() {
        // Full teardown for onStop: the view is detached and destroyed, and alpha is reset so a
        // new WebView starts hidden.
        heroWeb?.apply { loadUrl("about:blank"); heroVideo.removeView(this); destroy() }
        heroWeb = null
        heroVideo.alpha = 0f
    }

    /** Muestra el contenido del item del hero y devuelve el ID de YouTube de su trailer (o null). */
    private suspend fun showHero(item: StreamItem): String? {
        // If details fail, the hero falls back to the list item's name, image and rating.
        val d = try { api.details(ContentType.MOVIES, item.id) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        heroItem = item; heroExt = d?.ext ?: item.ext
        // Image candidates are ordered by preference: the poster first in portrait, the backdrop
        // first in landscape.
        val images = if (isPortrait(this)) arrayOf(d?.poster, item.image, d?.backdrop)
                     else arrayOf(d?.backdrop, d?.poster, item.image)
        // Content is swapped during a 220 ms fade-out and shown again over 500 ms. The trailer ID
        // is returned without waiting for the animation.
        heroImage.animate().alpha(0f).setDuration(220).withEndAction {
            heroImage.scaleType = ImageView.ScaleType.CENTER_CROP
            heroImage.loadImage(*images)
            heroTitle.text = d?.title?.takeIf { it.isNotBlank() } ?: item.name
            // The details rating is used when positive, otherwise the list rating; Locale.ROOT
            // keeps a decimal point, so 7.36 shows as "★ 7.4".
            val rating = if ((d?.rating ?: 0.0) > 0) d!!.rating else item.rating
            heroMeta.text = listOfNotNull(d?.year, formatDuration(d?.durationSecs ?: 0).takeIf { it.isNotEmpty() },
                d?.genre, if (rating > 0) "★ %.1f".format(Locale.ROOT, rating) else null).joinToString("  ·  ")
            heroPlot.text = d?.plot ?: ""
            heroPlot.visibility = if (d?.plot.isNullOrBlank()) View.GONE else View.VISIBLE
            heroImage.animate().alpha(1f).setDuration(500).start()
        }.start()
        return Trailers.youtubeId(d?.trailer)
    }

    private fun playHero() {
        val item = heroItem ?: return
        Library.addRecent(this, ContentType.MOVIES, item)
        // Plays only the hero movie as a one-item queue, titled with the text currently in the
        // hero and keyed "m_" plus the item ID.
        PlayerActivity.start(this, listOf(QueueItem(heroTitle.text.toString(), api.movieUrl(item.id, heroExt), "m_${item.id}")), 0, live = false)
    }

    // ── Filas ────────────────────────────────────────────────────────────────

    private fun renderRows() {
        // Everything is rebuilt from scratch on each call; addRow skips empty lists, so absent
        // sections leave no header.
        rows.removeAllViews()
        addRow(getString(R.string.row_continue), Library.continueMovies(this), ContentType.MOVIES)
        addRow(getString(R.string.row_series_recent), Library.recents(this, ContentType.SERIES), ContentType.SERIES)
        movieRows.getOrNull(0)?.let { addRow(it.first, it.second, ContentType.MOVIES) }
        // "Canales recientes" SOLO si hay vistos; si no, "Canales favoritos"
        Library.recents(this, ContentType.LIVE).takeIf { it.isNotEmpty() }
            ?.let { addRow(getString(R.string.row_live_recent), it, ContentType.LIVE) }
            ?: addRow(getString(R.string.row_live_fav), Profiles.favorites(this, ContentType.LIVE), ContentType.LIVE)
        seriesRows.forEach { addRow(it.first, it.second, ContentType.SERIES) }
        movieRows.drop(1).forEach { addRow(it.first, it.second, ContentType.MOVIES) }
        // Fila "mejores calificadas" a partir de la primera fila de películas
        movieRows.firstOrNull()?.let { cat ->
            val top = cat.second.filter { it.rating > 0 }.sortedByDescending { it.rating }.take(15)
            if (top.size >= 5) addRow(getString(R.string.row_best), top, ContentType.MOVIES)
        }
        addRow(getString(R.string.row_fav_movies), Profiles.favorites(this, ContentType.MOVIES), ContentType.MOVIES)
        addRow(getString(R.string.row_fav_series), Profiles.favorites(this, ContentType.SERIES), ContentType.SERIES)
    }

    private fun addRow(title: String, items: List<StreamItem>, type: ContentType) {
        if (items.isEmpty()) return
        // Padding, text size and card width are in dp and shrink in portrait; live channels use
        // narrower square cards.
        val pad = if (isPortrait(this)) 14 else 32
        val header = TextView(this).apply {
            text = title
            setTextColor(ContextCompat.getColor(context, R.color.brand_text))
            textSize = if (isPortrait(this@HomeActivity)) 17f else 19f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(context, pad), dp(context, 16), dp(context, pad), dp(context, 4))
        }
        val adapter = PosterAdapter({ pos -> openItem(type, items, pos) }).also {
            val w = if (type == ContentType.LIVE) (if (isPortrait(this)) 96 else 110) else (if (isPortrait(this)) 108 else 124)
            it.itemWidthPx = dp(this, w)
            // Canales → cuadrado; películas/series → afiche
            it.ratio = if (type == ContentType.LIVE) 1.0f else 1.5f
            it.items = items
        }
        val rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity, LinearLayoutManager.HORIZONTAL, false)
            // Sin animaciones de items: evita parpadeos al refrescar.
            itemAnimator = null; setHasFixedSize(true)
            // Disabling nested scrolling leaves vertical scrolling to the outer NestedScrollView
            // while each row scrolls horizontally.
            isNestedScrollingEnabled = false; clipToPadding = false
            setPadding(dp(context, pad - 6), 0, dp(context, pad), 0)
            this.adapter = adapter
        }
        rows.addView(header)
        rows.addView(rv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun openItem(type: ContentType, items: List<StreamItem>, position: Int) {
        // getOrNull ignores a stale position. A live channel is added to recents and the whole row
        // becomes the player queue, starting at the chosen channel, so users can switch between
        // channels in that row; other types open the detail screen.
        val item = items.getOrNull(position) ?: return
        if (type == ContentType.LIVE) {
            Library.addRecent(this, ContentType.LIVE, item)
            val queue = items.map { QueueItem(it.name, api.liveUrl(it.id), recent = it) }
            PlayerActivity.start(this, queue, position, live = true)
        } else DetailActivity.start(this, type, item)
    }
}
