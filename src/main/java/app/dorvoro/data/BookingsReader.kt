package app.dorvoro.data

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import app.dorvoro.domain.BookingLinks

import kotlin.coroutines.resume
import kotlin.math.min

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/// Reads a venue's booking list inside a background WebView.
///
/// One WebView is kept and reused for every page until [close].
class BookingsReader(context: Context) {

    private val context = context.applicationContext
    private var view: WebView? = null
    private var loaded: CompletableDeferred<Boolean>? = null

    /// A venue's upcoming list from its first page, then walking on for more, up to its last page
    /// or [MAX_PAGES], stopping at the first page that cannot be read.
    suspend fun upcoming(slug: String, overrides: String? = null): List<ListPage?> {
        // When the first page fails the list is a single null, never empty.
        val first = page(slug, 0, overrides) ?: return listOf(null)
        val pages = mutableListOf<ListPage?>(first)
        // Pages are counted from 0, so with maxPage 3 this reads pages 1 to 3, four in all; at
        // most MAX_PAGES more after the first.
        val rest = min(first.maxPage, MAX_PAGES)
        for (n in 1..rest) {
            val next = page(slug, n, overrides)
            // A failed page is kept as a trailing null before stopping, so callers can tell a
            // short list from a broken read.
            pages += next
            if (next == null) break
        }
        return pages
    }

    /// One page of one venue, read once the list has rendered on it.
    ///
    /// The read is retried a few times, with a pause between tries, as long as the view stays on
    /// the list.
    private suspend fun page(slug: String, n: Int, overrides: String?): ListPage? {
        val web = webView()
        val url = BookingsList.url(slug, page = n)
        val done = CompletableDeferred<Boolean>()
        // Set before loadUrl so callbacks from this load complete this page's deferred; an earlier
        // deferred already completed is left alone, since complete is a no-op after the first
        // call.
        loaded = done
        web.loadUrl(url)
        // Waits for onPageFinished (true) or an off-venue main-frame hop (false); a timeout gives
        // null, so anything but true counts as no page and the load is stopped.
        if (withTimeoutOrNull(LOAD_TIMEOUT_MS) { done.await() } != true) {
            web.stopLoading()
            return log(slug, n, "no page")
        }

        val script = BookingsList.script(overrides)
        repeat(READ_TRIES) { i ->
            if (!onList(web.url)) return log(slug, n, "left the list")
            BookingsList.parse(evaluate(web, script))?.let { return it }
            // No pause after the last try; with 5 tries and 800 ms gaps that is at most 3.2 s of
            // waiting.
            if (i < READ_TRIES - 1) delay(READ_GAP_MS)
        }
        return log(slug, n, "unreadable")
    }

    /// The venue's settings, asked for from the loaded list page and polled until they answer.
    suspend fun settings(slug: String): SettingsAnswer? {
        // Works on whatever page is already loaded; without an earlier read there is no view and
        // no answer.
        val web = view ?: return null
        if (!onList(web.url)) return null
        evaluate(web, VenueSettings.start(slug))

        // Up to 25 polls of 800 ms, about 20 s, with a pause before even the first poll.
        repeat(SETTINGS_TRIES) {
            delay(READ_GAP_MS)
            when (val read = VenueSettings.read(evaluate(web, VenueSettings.READ))) {
                VenueSettings.Read.Pending -> Unit
                is VenueSettings.Read.Answer -> return read.answer
                is VenueSettings.Read.Failed -> {
                    Log.d(TAG, "$slug settings: ${read.why}")
                    return null
                }
            }
        }
        Log.d(TAG, "$slug settings: no answer")
        return null
    }

    private fun log(slug: String, n: Int, why: String): ListPage? {
        Log.d(TAG, "$slug page $n: $why")
        return null
    }

    /// Runs a script and waits for the page to answer.
    private suspend fun evaluate(web: WebView, script: String): String =
        suspendCancellableCoroutine { cont ->
            web.evaluateJavascript(script) { if (cont.isActive) cont.resume(it.orEmpty()) }
        }

    /// Frees the WebView.
    fun close() {
        view?.destroy()
        view = null
        // Ends any wait still pending on a load.
        loaded?.cancel()
        loaded = null
    }

    private fun webView(): WebView {
        // Created once and reused until close, which clears it so the next call builds a fresh
        // one.
        view?.let { return it }
        return WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(false)
            settings.blockNetworkImage = true
            CookieManager.getInstance().setAcceptCookie(true)

            webViewClient = object : WebViewClient() {
                // A main-frame hop off the venue counts as a failed load and is not followed.
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                    if (request.isForMainFrame && !onVenue(request.url)) {
                        loaded?.complete(false)
                        return true
                    }
                    return false
                }

                override fun onPageFinished(v: WebView, url: String) {
                    loaded?.complete(true)
                }
            }
            view = this
        }
    }

    private fun onVenue(uri: Uri): Boolean =
        uri.scheme == "https" && BookingLinks.isVenueHost(uri.host.orEmpty())

    private fun onList(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        return onVenue(uri) && (uri.path ?: "").endsWith("/Booking/Bookings")
    }

    private companion object {
        private const val TAG = "BookingsReader"
        private const val LOAD_TIMEOUT_MS = 25_000L
        private const val MAX_PAGES = 9
        private const val READ_TRIES = 5
        private const val SETTINGS_TRIES = 25
        private const val READ_GAP_MS = 800L
    }
}
