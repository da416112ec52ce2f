package app.dorvoro.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.dorvoro.domain.Venue
import kotlin.coroutines.resume
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Central London coordinates. */
val CentralLondon = LatLng(51.5074, -0.1278)

/**
 * Remembers the handset's location as a [LatLng], or null while none is known.
 *
 * While [active], asks once for coarse location permission if it isn't granted yet; once it is,
 * looks the location up from a coroutine tied to the composition, so the lookup is cancelled
 * when the composition leaves, and keeps the previous value if the lookup finds nothing.
 */
@Composable
@Suppress("MissingPermission")
fun rememberHere(active: Boolean): LatLng? {
    val context = LocalContext.current
    val latLng = remember { mutableStateOf<LatLng?>(null) }
    // Checked only at first composition; later changes arrive through the launcher callback.
    var granted by remember { mutableStateOf(allowed(context)) }
    val asked = rememberSaveable { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        granted = ok
    }
    // Restarts when permission is granted, so the lookup runs right after the dialog returns ok.
    LaunchedEffect(active, granted) {
        if (!active) return@LaunchedEffect
        if (!granted) {
            // The flag survives recreation, so a denial never re-prompts on rotation or while
            // active toggles.
            if (!asked.value) {
                asked.value = true
                launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        } else {
            // A null result leaves the previous location in place instead of clearing it.
            locate(context)?.let { latLng.value = it }
        }
    }
    return latLng.value
}

private fun allowed(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Resolves the handset location once, or null if it isn't available. A one-shot request is
 * bounded by a timeout so it always resolves.
 */
@Suppress("MissingPermission")
private suspend fun locate(context: Context): LatLng? {
    val manager = context.getSystemService(LocationManager::class.java) ?: return null

    fun LocationManager.lastFix(): Location? =
        getProviders(true)
            .mapNotNull { runCatching { getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.elapsedRealtimeNanos }

    val last = manager.lastFix()

    // A cached fix under 15 minutes old is reused without waiting.
    last?.takeIf { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 15 * 60 * 1_000_000_000L }
        ?.let { return LatLng(it.latitude, it.longitude) }

    // Otherwise make a one-shot request, preferring the platform `fused` provider on API 31+
    // and falling back to network, then gps.
    val provider = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            manager.getProviders(true).contains(LocationManager.FUSED_PROVIDER) ->
            LocationManager.FUSED_PROVIDER
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
            LocationManager.NETWORK_PROVIDER
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
            LocationManager.GPS_PROVIDER
        else -> return last?.let { LatLng(it.latitude, it.longitude) }
    }

    // A null from the timeout and a null delivered by the provider both fall back to the last fix,
    // however old.
    val fresh = withTimeoutOrNull(5_000) {
        suspendCancellableCoroutine<Location?> { cont ->
            val signal = CancellationSignal()
            // Cancelling the coroutine, whether by timeout or by the composition leaving, also
            // cancels the platform request.
            cont.invokeOnCancellation { signal.cancel() }
            LocationManagerCompat.getCurrentLocation(
                manager,
                provider,
                signal,
                ContextCompat.getMainExecutor(context),
            ) { loc -> cont.resume(loc) }
        }
    }
    return (fresh ?: last)?.let { LatLng(it.latitude, it.longitude) }
}

/** Miles on the great circle between [from] and a venue's coordinates; null if the venue has none. */
internal fun milesTo(from: LatLng, v: Venue): Double? {
    val venueLat = v.lat ?: return null
    val venueLng = v.lng ?: return null
    val dLat = Math.toRadians(venueLat - from.lat)
    val dLng = Math.toRadians(venueLng - from.lng)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(from.lat)) * cos(Math.toRadians(venueLat)) * sin(dLng / 2).pow(2)
    // 7917.6 is twice a mean Earth radius of 3958.8 miles, so this is the haversine distance; a =
    // 1 (antipodes) gives about 12,437 miles.
    return 7917.6 * asin(sqrt(a))
}
