/*
 * Builds the sign-in screen and the splash screen on one shared full-screen backdrop. The backdrop
 * is a solid blue box with a cropped photo on top, and each screen places its own content into it.
 * The sign-in screen reads the account view model's state on every recomposition. While that state
 * is busy, both provider buttons are disabled and the Google label changes. Any message in the
 * state appears below the legal notice. Button taps pass the hosting Activity to the view model's
 * sign-in calls.
 */
package app.dorvoro.ui

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.shadow.Shadow as DropShadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dorvoro.R
import app.dorvoro.ui.theme.CbIcons

// Size of the logo on the splash screen.
private val SPLASH_LOGO = 150.dp

// Navy used for the tagline under the wordmark.
private val LOGO_NAVY = Color(0xFF000090)

// Maximum width of the wordmark.
private val WORDMARK = 300.dp

/**
 * The sign-in screen.
 */
@Composable
fun AuthScreen(viewModel: AccountViewModel) {
    // Collection runs only while the lifecycle is at least STARTED, and each new state value
    // recomposes this screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The hosting context must be an Activity, or this cast throws; both sign-in calls need it.
    val activity = LocalContext.current as Activity

    // The lambda runs in BoxScope, which is what makes align available on the Column.
    AuthBackdrop {
        // Modifier order matters: the width is capped at 420dp first, then filled, then padded. A
        // 360dp phone gets 320dp of content, and an 800dp tablet gets 380dp.
        Column(
            Modifier
                .align(Alignment.Center)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description marks the logo as decorative; the wordmark below carries the
            // readable name.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(112.dp),
            )
            Spacer(Modifier.height(14.dp))
            Image(
                painter = painterResource(R.drawable.wordmark),
                contentDescription = "court:scout",
                modifier = Modifier
                    .widthIn(max = WORDMARK)
                    .fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))
            // One line, always: scales down rather than wrapping when the card is narrow.
            BasicText(
                "YOUR COURT FINDER COMPANION",
                style = ts(13f, 500, LOGO_NAVY, spacing = .32f),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.sp, maxFontSize = 13.sp, stepSize = .25.sp,
                ),
            )
            // A 36×1dp half-transparent white rule. Padding comes before size, so the top and
            // bottom gaps sit outside the line.
            Box(
                Modifier
                    .padding(top = 26.dp, bottom = 22.dp)
                    .size(width = 36.dp, height = 1.dp)
                    .background(Color.White.copy(alpha = .5f)),
            )
            // Each feature has weight 1, so the row width minus two 8dp gaps is split into three
            // equal columns. Top alignment keeps the icons level if one label wraps to two lines.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Feature(CbIcons.search, "Find venues", Modifier.weight(1f))
                Feature(CbIcons.calendarThin, "Book courts", Modifier.weight(1f))
                Feature(CbIcons.bell, "Get notified", Modifier.weight(1f))
            }
            Spacer(Modifier.height(40.dp))

            // Both buttons share this modifier, so they stay the same width, at most 320dp.
            val buttonModifier = Modifier.widthIn(max = 320.dp).fillMaxWidth()
            // The busy flag both relabels this button and disables both buttons, which blocks a
            // second sign-in from starting while one is running. Busy is cleared only when the
            // view model's state changes.
            AuthButton(
                text = if (state.busy) "Signing in…" else "Continue with Google",
                enabled = !state.busy,
                modifier = buttonModifier,
                onClick = { viewModel.signInWithGoogle(activity) },
            )
            Spacer(Modifier.height(12.dp))
            AuthButton(
                text = "Continue with Apple",
                enabled = !state.busy,
                modifier = buttonModifier,
                onClick = { viewModel.signInWithApple(activity) },
            )
            Spacer(Modifier.height(16.dp))
            // Bold, underlined span style that is handed to Legal.linked together with the notice
            // text.
            val consentStyle = SpanStyle(fontWeight = FontWeight.W700, textDecoration = TextDecoration.Underline)
            // The notice is drawn at 90% white over the photo, with a soft dark shadow of 8px blur
            // behind the glyphs.
            Text(
                Legal.linked(
                    Legal.NOTICE,
                    consentStyle,
                ),
                modifier = Modifier.widthIn(max = 300.dp),
                textAlign = TextAlign.Center,
                style = ts(12f, 400, Color.White.copy(alpha = .9f), lineHeight = 16.5f).copy(
                    shadow = Shadow(Color(0x73000000), blurRadius = 8f),
                ),
            )

            // The spacer sits inside let, so a null message leaves no extra gap under the notice.
            state.message?.let {
                Spacer(Modifier.height(16.dp))
                Text(it, textAlign = TextAlign.Center, style = ts(13f, 500, Color.White, lineHeight = 18f))
            }
        }
    }
}

/**
 * The splash screen: the auth backdrop with the logo centered on it.
 */
@Composable
fun LaunchScreen() = AuthBackdrop {
    // Same logo as the sign-in screen, but centered alone and shown at 150dp instead of 112dp.
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = null,
        modifier = Modifier
            .align(Alignment.Center)
            .size(SPLASH_LOGO),
    )
}

/**
 * Solid blue fills the whole screen beneath a photo that is scaled to cover it. Content added by
 * callers is composed after the photo, so it draws above it. Children that are not aligned fall to
 * the top start.
 */
@Composable
private fun AuthBackdrop(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF1F4AF2)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Background photo, cropped to fill and anchored at its right edge.
        Image(
            painter = painterResource(R.drawable.auth_background),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            alignment = Alignment.CenterEnd,
            contentScale = ContentScale.Crop,
        )
        // Called last so the caller's content is layered over the background image.
        content()
    }
}

/**
 * An icon stacked over a centered label. The caller's modifier supplies the weight that sizes each
 * column.
 */
@Composable
private fun Feature(icon: ImageVector, label: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(34.dp), Color.White)
        Spacer(Modifier.height(10.dp))
        Text(label, textAlign = TextAlign.Center, style = ts(13.5f, 500, Color.White, lineHeight = 18.2f))
    }
}

/**
 * One provider button. While disabled, its clickable ignores taps.
 */
@Composable
private fun AuthButton(text: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(26.dp)
    // A 52dp height with 26dp corners gives fully rounded ends. The shadow is applied before clip,
    // so the clip does not cut it off. Clip comes before background and clickable, so the fill and
    // the touch ripple follow the rounded shape. Padding comes last, so it only insets the label.
    Box(
        modifier
            .height(52.dp)
            .dropShadow(shape, DropShadow(30.dp, Color(0x4D141478), offset = DpOffset(0.dp, 10.dp)))
            .clip(shape)
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is the only child, centered by the Box's contentAlignment.
        Text(text, style = ts(16f, 700, Color(0xFF3A1FD6)))
    }
}
