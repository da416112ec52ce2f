/*
 * Shows a list of booking pages one at a time in an embedded WebView, with a top bar for the title
 * and host and a bottom pay bar that either opens the next page or finishes. A script injected at
 * document start on venue origins posts each page's URL and title back through a web message
 * listener. Each message triggers a read of the confirmation page, which reports a confirmed
 * booking. When the current page cancels a booking, it also triggers a retried read of the details
 * page, whose result drives the bar's note and warning colour. Changing page resets that result
 * and reloads the WebView. Leaving the screen flushes cookies and destroys the view.
 */
package app.dorvoro.ui.booking

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.dorvoro.R
import app.dorvoro.data.ConfirmationPage
import app.dorvoro.data.ConfirmedBooking
import app.dorvoro.data.DetailsPage
import app.dorvoro.domain.Booking
import app.dorvoro.domain.BookingLinks
import app.dorvoro.ui.Busy
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.cssLinear
import app.dorvoro.ui.theme.violet
import app.dorvoro.ui.ts
import org.json.JSONObject

private const val BOOKING_WEB_JS_BRIDGE_NAME = "dorvoro"

/**
 * Runs only in the top frame and only when the bridge object exists. It posts the URL and title as
 * JSON on load and on hashchange, so navigation that only changes the hash is also reported.
 */
private const val BOOKING_WEB_JS_BRIDGE_SCRIPT = """
(function () {
  if (window.top !== window || !window.dorvoro) return;
  function post() {
    window.dorvoro.postMessage(JSON.stringify({ url: location.href, title: document.title }));
  }
  window.addEventListener('load', post);
  window.addEventListener('hashchange', post);
})();
"""

/**
 * Together with the delay below, the details page is read up to 6 times, 700 ms apart, so the last
 * read comes about 3.5 s after the first (5 delays × 700 ms).
 */
private const val CANCEL_DETAILS_TRIES = 6

private const val CANCEL_DETAILS_RETRY_MS = 700L

private const val BOOKING_WEB_DEBUG_TAG = "BookingWeb"

private val PayGlass = listOf(Color(0xEBEDE6FF), Color(0xEBE2E9FF))

private val PayButton = listOf(violet, Color(0xFF2A64F5))

private val PayInk = Color(0xFF231A55)

/**
 * Passed as the allowed origins to both the message listener and the injected script; the wildcard
 * entry covers subdomains.
 */
private val VENUE_ORIGINS = setOf("https://clubspark.lta.org.uk", "https://*.clubspark.lta.org.uk")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingWebScreen(
  pages: List<BookingPage>,
  onClose: () -> Unit,
  onDone: () -> Unit,
  hint: String? = null,
  onConfirmed: (cancelUrl: String, booking: ConfirmedBooking) -> Unit = { _, _ -> },
) {
  // pages must not be empty: with none, lastIndex is -1 and coerceIn gets the range 0..-1 and
  // throws.
  var index by remember { mutableIntStateOf(0) }
  val page = pages[index.coerceIn(0, pages.lastIndex)]
  var webView by remember { mutableStateOf<WebView?>(null) }
  var progress by remember { mutableStateOf(0) }
  var loading by remember { mutableStateOf(true) }
  var host by remember { mutableStateOf(Uri.parse(page.url).host.orEmpty()) }
  // Null means no details page has been read for the current page yet; nothing in the note depends
  // on it until a read succeeds.
  var cancelShown by remember { mutableStateOf<DetailsPage.Shown?>(null) }
  // The WebView callbacks are built once in the factory, so they read the current page and
  // onConfirmed through these states rather than the values captured at creation.
  val pageState = rememberUpdatedState(page)
  val last = index >= pages.lastIndex
  val onConfirmedState = rememberUpdatedState(onConfirmed)

  // Steps back through the WebView's history first and closes the screen only when there is
  // nothing to go back to.
  BackHandler {
    val wv = webView
    if (wv != null && wv.canGoBack()) wv.goBack() else onClose()
  }

  // Clearing history on each page change stops Back from returning into the previous booking's
  // pages.
  LaunchedEffect(index) {
    cancelShown = null
    webView?.apply {
      clearHistory()
      loadUrl(page.url)
    }
  }

  Column(
    Modifier
      .fillMaxSize()
      .background(Color.White),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TopAppBar(
      title = {
        Column {
          Text(
            if (pages.size > 1) "${index + 1} of ${pages.size} · ${page.title}" else page.title,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
          )
          Text(host, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
      },
      navigationIcon = {
        IconButton(onClick = onClose) {
          Icon(imageVector = Icons.Filled.Close, contentDescription = "Close")
        }
      },
      actions = {
        IconButton(onClick = { webView?.reload() }) {
          Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Reload")
        }
      },
    )
    // Shown only while a load is partly done; 0 and 100 hide it.
    if (progress in 1..99) {
      LinearProgressIndicator(
        progress = { progress / 100f },
        Modifier.fillMaxWidth(),
      )
    }
    Box(Modifier.fillMaxWidth().weight(1f).imePadding()) {
      // The factory runs once; update only hides the view while loading, so a half-drawn page
      // stays behind the Busy overlay.
      AndroidView(
        factory = { ctx ->
          createBookingWebView(
            context = ctx,
            onProgress = { progress = it },
            onPage = { url -> host = Uri.parse(url).host.orEmpty() },
            onLoading = { loading = it },
            onVenuePage = { wv, url ->
              readBookingConfirmation(wv, url) { cancelUrl, booking ->
                onConfirmedState.value(cancelUrl, booking)
              }
              pageState.value.cancels?.let { booking ->
                readCancelOutcome(wv, url, booking) { shown -> cancelShown = shown }
              }
            },
          ).also {
            webView = it
            it.loadUrl(page.url)
          }
        },
        update = { it.visibility = if (loading) View.INVISIBLE else View.VISIBLE },
        modifier = Modifier.fillMaxSize(),
      )
      if (loading) Busy(Modifier.matchParentSize(), scrimColor = Color.White)
    }

    // True only on a cancel page whose details read showed Empty, or showed a booking that
    // DetailsPage.isBooking does not match. A null cancelShown gives false.
    val cancelFailed =
      page.cancels?.let { booking ->
        cancelShown == DetailsPage.Shown.Empty ||
          (cancelShown as? DetailsPage.Shown.Booking)?.let { shown ->
            !DetailsPage.isBooking(shown, booking)
          } == true
      } == true
    // Order matters: a mismatched booking hits cancelFailed before the cancelled check, so it
    // warns even if that booking shows as cancelled.
    val note =
      when {
        page.cancels == null -> hint ?: if (last) "Pay on the venue's page, then finish." else "Pay on the venue's page, then open the next one."
        cancelFailed -> "Log in with the account you booked with."
        (cancelShown as? DetailsPage.Shown.Booking)?.cancelled == true -> if (last) "Cancelled. Tap Done." else "Cancelled. Open the next one."
        DetailsPage.guidOf(page.url) == null -> "Find this booking, tap Cancel booking, then confirm."
        else -> "Tap Cancel booking, then confirm."
      }
    // index + 2 is the 1-based number of the next page, e.g. index 0 of 3 pages gives "Next · 2 of
    // 3".
    PayBar(
      text = note,
      warn = cancelFailed,
      action = if (last) "Done" else "Next · ${index + 2} of ${pages.size}",
      onAction = { if (last) onDone() else index += 1 },
    )
  }

  // Keyed on Unit, so this runs once when the screen leaves composition; flushing first writes
  // cookies to storage before the view is destroyed.
  DisposableEffect(Unit) {
    onDispose {
      CookieManager.getInstance().flush()
      webView?.destroy()
      webView = null
    }
  }
}

@Composable
private fun PayBar(
  text: String,
  warn: Boolean,
  action: String,
  onAction: () -> Unit,
) {
  // A 999.dp radius exceeds half of any height used here, so both ends are fully round.
  val pill = RoundedCornerShape(999.dp)
  // The drop shadow is applied before clip so it falls outside the rounded shape; the gradient and
  // inner highlight are drawn inside it.
  Row(
    Modifier
      .fillMaxWidth()
      .navigationBarsPadding()
      .padding(horizontal = 12.dp, vertical = 8.dp)
      .padding(bottom = 2.dp)
      .dropShadow(
        RoundedCornerShape(28.dp),
        Shadow(radius = 24.dp, color = Color(0x38463CAA), offset = DpOffset(0.dp, 10.dp), spread = (-6).dp),
      )
      .clip(RoundedCornerShape(28.dp))
      .drawBehind { drawRect(cssLinear(135f, PayGlass, size.width, size.height)) }
      .innerShadow(RoundedCornerShape(28.dp), Shadow(radius = 0.dp, color = Color(0xB3FFFFFF), spread = 1.dp))
      .padding(8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Image(
      painterResource(R.drawable.bot_tab),
      null,
      Modifier.padding(start = 4.dp).size(34.dp),
      colorFilter = ColorFilter.tint(violet),
    )
    Text(
      text,
      Modifier.weight(1f),
      style = ts(13f, weight = 600, color = if (warn) Ink.danger else PayInk, lineHeight = 17f),
    )
    Box(
      Modifier
        .dropShadow(pill, Shadow(radius = 12.dp, color = Color(0x595B2CF0), offset = DpOffset(0.dp, 4.dp)))
        .height(42.dp)
        .clip(pill)
        .drawBehind { drawRect(cssLinear(135f, PayButton, size.width, size.height)) }
        .clickable(onClick = onAction)
        .padding(horizontal = 20.dp),
      contentAlignment = Alignment.Center,
    ) { Text(action, maxLines = 1, style = ts(15f, weight = 700, color = Color.White)) }
  }
}

@SuppressLint("SetJavaScriptEnabled")
private fun createBookingWebView(
  context: Context,
  onProgress: (Int) -> Unit,
  onPage: (String) -> Unit,
  onLoading: (Boolean) -> Unit,
  onVenuePage: (WebView, String) -> Unit,
): WebView =
  WebView(context).apply {
    // JavaScript is required for the evaluateJavascript reads and the injected bridge script.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // With multiple windows off, links aimed at new windows load in this same view.
    settings.setSupportMultipleWindows(false)
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    webChromeClient =
      object : WebChromeClient() {
        override fun onProgressChanged(
          view: WebView,
          newProgress: Int,
        ) {
          onProgress(newProgress)
        }
      }
    webViewClient =
      object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          val url = request.url
          // http and https stay in the WebView. Other schemes go to any app that handles
          // ACTION_VIEW. If none does, the error is swallowed and true is still returned, so the
          // WebView never tries to load the URL itself.
          if (url.scheme == "https" || url.scheme == "http") return false
          try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          } catch (_: ActivityNotFoundException) {}
          return true
        }

        override fun onPageStarted(
          view: WebView,
          url: String,
          favicon: Bitmap?,
        ) {
          // Updates the host label and hides the view until the new page is drawn.
          onPage(url)
          onLoading(true)
        }

        // Reveal the view as soon as the new page is first drawn.
        override fun onPageCommitVisible(
          view: WebView,
          url: String,
        ) {
          onLoading(false)
        }

        // Both this and onPageCommitVisible clear loading; whichever fires first reveals the page.
        override fun onPageFinished(
          view: WebView,
          url: String,
        ) {
          onLoading(false)
        }

        // Catches URL changes that do not start a new page load, keeping the host label current.
        override fun doUpdateVisitedHistory(
          view: WebView,
          url: String,
          isReload: Boolean,
        ) {
          onPage(url)
        }
      }
    // Each bridge message is reported together with this WebView, so the reads run against the
    // view that sent it.
    installBookingWebBridge(this) { url -> onVenuePage(this, url) }
  }

private fun readBookingConfirmation(
  webView: WebView,
  url: String,
  onConfirmed: (cancelUrl: String, booking: ConfirmedBooking) -> Unit,
) {
  // Skips any URL that ConfirmationPage.guidOf does not recognise, so only confirmation pages are
  // read.
  if (ConfirmationPage.guidOf(url) == null) return
  webView.evaluateJavascript(ConfirmationPage.script()) { raw ->
    if (webView.url != url) return@evaluateJavascript
    val booking = ConfirmationPage.parse(url, raw.orEmpty())
    Log.d(BOOKING_WEB_DEBUG_TAG, "confirmation page: ${if (booking == null) "unreadable" else "read"}")
    // The confirmation page's own URL is what is reported as the cancel URL.
    booking?.let { onConfirmed(url, it) }
  }
}

private fun readCancelOutcome(
  webView: WebView,
  url: String,
  booking: Booking,
  attempts: Int = CANCEL_DETAILS_TRIES,
  onShown: (DetailsPage.Shown) -> Unit,
) {
  // Skips any URL that DetailsPage.guidOf does not recognise.
  if (DetailsPage.guidOf(url) == null) return
  webView.evaluateJavascript(DetailsPage.script()) { raw ->
    if (webView.url != url) return@evaluateJavascript
    val shown = DetailsPage.parse(url, raw.orEmpty())
    // Null or Empty results are retried while attempts remain, e.g. 6 → 5 → … → 1. At 1 the result
    // is final: Empty is reported, and null is not reported at all, so the previous outcome stays.
    if ((shown == null || shown == DetailsPage.Shown.Empty) && attempts > 1) {
      webView.postDelayed({ readCancelOutcome(webView, url, booking, attempts - 1, onShown) }, CANCEL_DETAILS_RETRY_MS)
    } else {
      Log.d(BOOKING_WEB_DEBUG_TAG, "details page: ${shown?.let { it::class.simpleName } ?: "unreadable"}")
      shown?.let(onShown)
    }
  }
}

private fun installBookingWebBridge(
  webView: WebView,
  onVenuePage: (String) -> Unit,
) {
  // Without both features no bridge is installed, so no venue messages arrive and neither page
  // read ever runs.
  if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
    !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
  ) {
    return
  }
  val origins = VENUE_ORIGINS
  WebViewCompat.addWebMessageListener(webView, BOOKING_WEB_JS_BRIDGE_NAME, origins) { _, message, sourceOrigin, isMainFrame, _ ->
    if (!isMainFrame || !BookingLinks.isVenueHost(sourceOrigin.host)) return@addWebMessageListener
    // Null or non-JSON data is ignored. A payload without url still goes through, and optString
    // then yields an empty string.
    val payload = runCatching { JSONObject(message.data ?: return@addWebMessageListener) }.getOrNull() ?: return@addWebMessageListener
    Log.d(BOOKING_WEB_DEBUG_TAG, "venue page: ${payload.optString("title").take(80)}")
    onVenuePage(payload.optString("url"))
  }
  // Registered for the same origins, so the script runs before page scripts in each matching
  // document and only where the listener accepts its messages.
  WebViewCompat.addDocumentStartJavaScript(webView, BOOKING_WEB_JS_BRIDGE_SCRIPT, origins)
}
