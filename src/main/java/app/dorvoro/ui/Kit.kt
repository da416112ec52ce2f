package app.dorvoro.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.innerShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.dorvoro.R
import app.dorvoro.ui.theme.CbIcons
import app.dorvoro.ui.theme.Grads
import app.dorvoro.ui.theme.Ink
import app.dorvoro.ui.theme.cssLinear
import app.dorvoro.ui.theme.violet
import kotlinx.coroutines.delay

/** cubic-bezier(.32,.72,0,1) — easing for the toast rise. */
private val ToastEase = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

// ── Text style shorthand: size in sp, letter spacing in em. ──
fun ts(size: Float, weight: Int = 400, color: Color = Ink.label, spacing: Float = 0f, lineHeight: Float? = null) =
    TextStyle(color = color, fontSize = size.sp, fontWeight = FontWeight(weight), letterSpacing = spacing.em,
        lineHeight = lineHeight?.sp ?: TextStyle.Default.lineHeight)

@Composable
fun PageBackground(content: @Composable BoxScope.() -> Unit) {
    // The gradient is drawn behind the content and spans the full box size.
    Box(Modifier
        .fillMaxSize()
        .drawBehind {
            // 3-stop page gradient at 170deg.
            drawRect(cssLinear(170f, Grads.page, size.width, size.height, listOf(0f, .5f, 1f)))
        }, contentAlignment = Alignment.TopStart) { content() }
}

/** Circular tinted icon button, sized by its coin role. */
@Composable
fun TintCoin(coin: Coin, icon: ImageVector, label: String?, tint: Color, background: Color, onClick: () -> Unit) {
    // Clip comes before clickable, so the touch ripple stays circular.
    Box(
        Modifier.size(coin.size).clip(CircleShape).background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(coin.glyph), tint = tint) }
}

/** Action-row button — solid rounded pill, 15dp icon, 30×26. */
@Composable
fun RowButton(label: String, icon: ImageVector = CbIcons.close, tint: Color = Ink.label2, background: Color = Ink.fill1, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple keep the 8dp
    // corners.
    Box(
        Modifier.size(width = 30.dp, height = 26.dp).clip(RoundedCornerShape(8.dp))
            .background(background).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(15.dp), tint = tint) }
}

/** 158°-gradient circle with a white icon and an optional glow shadow. */
@Composable
fun GradCircle(size: Dp, colors: List<Color>, icon: ImageVector, iconSize: Dp,
               modifier: Modifier = Modifier, glow: Boolean = false) {
    // The glow is applied before the caller's modifier, size and clip, so no clip cuts it off.
    Box(
        (if (glow) Modifier.dropShadow(CircleShape, Shadow(8.dp, Color(0x4D5B2CF0), offset = DpOffset(0.dp, 2.dp))) else Modifier)
            .then(modifier)
            .size(size).clip(CircleShape)
            .drawBehind { drawRect(cssLinear(158f, colors, this.size.width, this.size.height)) },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(iconSize), tint = Color.White) }
}

/**
 * Frosted glass capsule header: a fully rounded pill inset 16dp from the
 * page edges, not edge-to-edge.
 */
@Composable
fun GlassHeader(icon: ImageVector, modifier: Modifier = Modifier, onIcon: (() -> Unit)? = null,
                trailing: @Composable RowScope.() -> Unit = {}, title: @Composable RowScope.() -> Unit) {
    // A 999dp corner exceeds half the 52dp height. Compose clamps it, giving fully round ends.
    val shape = RoundedCornerShape(999.dp)
    // Order matters here. The outer 16dp padding insets the pill before it is sized. The drop
    // shadow comes before clip, so it spreads outside the shape. The inner shadow comes after the
    // background, so its 1dp white rim draws over the fill. The last padding is inner spacing.
    Row(
        modifier.padding(horizontal = 16.dp).fillMaxWidth().height(52.dp)
            .dropShadow(shape, Shadow(18.dp, Color(0x29463CAA), spread = (-10).dp, offset = DpOffset(0.dp, 12.dp)))
            .clip(shape).background(Color(0x94FFFFFF))
            .innerShadow(shape, Shadow(0.dp, Color(0xBFFFFFFF), spread = 1.dp))
            .padding(start = 10.dp, end = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The extra clip before clickable keeps the press ripple inside the circle. With no onIcon
        // the circle takes no clicks.
        GradCircle(Coin.HEADER.size, Grads.dom, icon, Coin.HEADER.glyph,
            modifier = if (onIcon != null) Modifier.clip(CircleShape).clickable(onClick = onIcon) else Modifier,
            glow = true)
        Spacer(Modifier.width(10.dp))
        title()
        trailing()
    }
}

/** Header title — 17sp/800, -0.02em, one line with ellipsis. */
@Composable
fun HeaderTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, style = ts(17f, 800, spacing = -0.02f), maxLines = 1,
        overflow = TextOverflow.Ellipsis, modifier = modifier)
}

/** Gear button (violet tint). */
@Composable
fun GearButton(onClick: () -> Unit) = TintCoin(Coin.HEADER, CbIcons.gear, "Settings",
    violet, violet.copy(alpha = 0.10f), onClick)

/** The shared rounded white surface used by list screens. */
@Composable
fun WhiteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(26.dp)
    // Padding 14dp (12dp at the bottom) with 12dp gaps between children.
    Column(
        modifier.fillMaxWidth()
            .dropShadow(shape, Shadow(18.dp, Color(0x14141446), offset = DpOffset(0.dp, 6.dp)))
            .clip(shape).background(Color.White)
            .padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Card title — 17sp/700, -0.01em. */
@Composable fun CardTitle(text: String) = Text(text, style = ts(17f, 700, spacing = -0.01f))

/** Field label — 10sp/700, 0.06em, uppercase, label2. */
@Composable fun KeyLabel(text: String) =
    Text(text.uppercase(), style = ts(10f, 700, Ink.label2, spacing = 0.06f))

/** Full-screen translucent scrim; tap dismisses. */
@Composable
fun Scrim(alpha: Float, onClick: () -> Unit) {
    // The interaction source is remembered across recompositions. With no indication, tapping the
    // scrim shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = alpha))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
    )
}

/**
 * The bottom toast: a gradient capsule with the bot logo and the message,
 * shown while the state holds a message and cleared after 2.6s. It sits 92dp
 * above the navigation bar inset, at most min(320dp, 86% of the width) wide.
 */
@Composable
fun BoxScope.Toast(state: ToastState) {
    // Latch the last non-null message/tone so the capsule stays intact through
    // its fade-out; visibility follows whether the state has a message.
    var shown by remember { mutableStateOf("") }
    // ALERT is only a starting value. It is replaced as soon as any message arrives and is never
    // shown alone.
    var tone by remember { mutableStateOf(ToastState.Tone.ALERT) }
    val visible = state.message != null
    // Copying during composition keeps the last text and tone after the message turns null. The
    // fade-out then shows the old text, not an empty capsule.
    state.message?.let { shown = it; tone = state.tone }

    // Keyed on state.key, not on the message. A new key restarts the 2.6s timer. A new message
    // under the same key keeps the running timer. A null message at launch clears nothing.
    LaunchedEffect(state.key) {
        if (state.message != null) {
            delay(2600)            // 2.6s auto-hide (restarts when the key changes)
            state.clear()
        }
    }

    // Fades over 200ms. The 250ms rise below outlasts it, so the capsule finishes settling after
    // it is fully opaque.
    val alpha by animateFloatAsState(if (visible) 1f else 0f,
        animationSpec = tween(200, easing = CssEase), label = "toastAlpha")
    // Moves by 20dp: it rises from 20dp below into place, and sinks back 20dp while fading out.
    val riseDp by animateFloatAsState(if (visible) 0f else 20f,
        animationSpec = tween(250, easing = ToastEase), label = "toastRise")

    // When hidden and fully faded out, nothing is composed. On a new message, visible turns true
    // before alpha leaves 0, so the capsule still composes and fades in from 0.
    if (alpha == 0f && !visible) return

    val capsule = RoundedCornerShape(20.dp)
    // The 92dp is added on top of the navigation bar inset, so the gap holds above gesture or
    // button bars.
    BoxWithConstraints(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
        .navigationBarsPadding().padding(bottom = 92.dp)) {
        // The width cap is the smaller of 320dp and 86% of the space. At 400dp wide, 344dp is
        // capped to 320dp. At 300dp wide, the cap is 258dp.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter)
                .widthIn(max = minOf(320.dp, maxWidth * 0.86f))
                .graphicsLayer { this.alpha = alpha; translationY = riseDp.dp.toPx() }
                .dropShadow(capsule, Shadow(26.dp, tone.glow, offset = DpOffset(0.dp, 10.dp)))
                .clip(capsule)
                // 135° gradient in the tone's fill colours, stops at 0/50/100%.
                .drawBehind { drawRect(cssLinear(135f, tone.fill, size.width, size.height,
                    listOf(0f, .5f, 1f))) }
                .padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 13.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is tinted with the same ink as the text, so it matches every tone.
            Image(painterResource(R.drawable.bot_tab), contentDescription = null,
                modifier = Modifier.size(width = 30.dp, height = 28.dp),
                colorFilter = ColorFilter.tint(tone.ink))
            // The line height is 13 × 1.3 = 16.9sp, so wrapped lines sit slightly apart.
            Text(shown, style = ts(13f, 600, tone.ink, lineHeight = 13f * 1.3f),
                textAlign = TextAlign.Center)
        }
    }
}
