/*
 * Fixed keyframe tracks for the bounce spinner's parts, each sampled through Track.at. Bounce and
 * seam tracks span 0 to 3200, while ear, antenna and eye tracks end at 1600, after which at()
 * keeps returning their last key.
 */
package app.dorvoro.ui

/**
 * Keyframe tracks for each part of the bounce spinner.
 */
internal object Spin {
    /**
     * Shared ease for many keys; it shapes the progress from that key to the next one.
     */
    private val out = Ease(0.25f, 0.46f, 0.45f, 0.94f)

    /**
     * Keys 1600 to 3130 repeat keys 0 to 1530 shifted by 1600. Keys without an ease interpolate
     * linearly: at 1565, ox is 177.37 + (80.2 − 177.37) × 0.5 = 128.785.
     */
    val bounce = Track(
        Key(0, 80.2f, 474.5f, 0.86f, 0.58f, out),
        Key(110, 160.3f, 331.5f, 0.72f, 0.72f, Ease(0.42f, 0f, 0.58f, 1f)),
        Key(190, 183.08f, 270.14f, 0.68f, 0.78f, out),
        Key(820, 160.3f, 211.5f, 0.72f, 0.72f, Ease(0.55f, 0.085f, 0.68f, 0.53f)),
        Key(1530, 177.37f, 290.58f, 0.69f, 0.76f),
        Key(1600, 80.2f, 474.5f, 0.86f, 0.58f, out),
        Key(1710, 160.3f, 331.5f, 0.72f, 0.72f, Ease(0.42f, 0f, 0.58f, 1f)),
        Key(1790, 183.08f, 270.14f, 0.68f, 0.78f, out),
        Key(2420, 160.3f, 211.5f, 0.72f, 0.72f, Ease(0.55f, 0.085f, 0.68f, 0.53f)),
        Key(3130, 177.37f, 290.58f, 0.69f, 0.76f),
        Key(3200, 80.2f, 474.5f, 0.86f, 0.58f),
    )

    /**
     * Rests at 0, 0, 1, 1 from 280 to 1530, then returns linearly to its starting values by 1600.
     */
    val earL = Track(
        Key(0, -23.22f, 68.3f, 1.10f, 0.90f, out),
        Key(140, 9.29f, -40.98f, 0.96f, 1.06f, out),
        Key(280, 0f, 0f, 1.00f, 1.00f),
        Key(1530, 0f, 0f, 1.00f, 1.00f),
        Key(1600, -23.22f, 68.3f, 1.10f, 0.90f),
    )

    /**
     * Same times, oy, sx and sy as earL; only ox differs.
     */
    val earR = Track(
        Key(0, -91.03f, 68.3f, 1.10f, 0.90f, out),
        Key(140, 36.41f, -40.98f, 0.96f, 1.06f, out),
        Key(280, 0f, 0f, 1.00f, 1.00f),
        Key(1530, 0f, 0f, 1.00f, 1.00f),
        Key(1600, -91.03f, 68.3f, 1.10f, 0.90f),
    )

    /**
     * Starts and ends at 0, 0, 1, 1, with a wobble up to 360 and a lean at 1530.
     */
    val antenna = Track(
        Key(0, 0f, 0f, 1.00f, 1.00f, out),
        Key(90, -45.7f, 55.02f, 1.08f, 0.84f, out),
        Key(220, 28.56f, -41.27f, 0.95f, 1.12f, out),
        Key(360, 0f, 0f, 1.00f, 1.00f),
        Key(1400, 0f, 0f, 1.00f, 1.00f),
        Key(1530, 22.85f, -27.51f, 0.96f, 1.08f),
        Key(1600, 0f, 0f, 1.00f, 1.00f),
    )

    /**
     * Starts with sy at 0.40, overshoots to 1.08 at 110, and settles by 220.
     */
    val eyeL = Track(
        Key(0, -22.43f, 410.4f, 1.05f, 0.40f, out),
        Key(110, 0f, -54.72f, 1.00f, 1.08f, out),
        Key(220, 0f, 0f, 1.00f, 1.00f),
        Key(1530, 0f, 0f, 1.00f, 1.00f),
        Key(1600, -22.43f, 410.4f, 1.05f, 0.40f),
    )

    /**
     * Mirrors eyeL with its own ox and oy.
     */
    val eyeR = Track(
        Key(0, -34.6f, 409.5f, 1.05f, 0.40f, out),
        Key(110, 0f, -54.6f, 1.00f, 1.08f, out),
        Key(220, 0f, 0f, 1.00f, 1.00f),
        Key(1530, 0f, 0f, 1.00f, 1.00f),
        Key(1600, -34.6f, 409.5f, 1.05f, 0.40f),
    )

    /**
     * Holds until 1660, swings sy negative by 1760 and holds from 1840 to 3080.
     */
    val seamTop = Track(
        Key(0, 2.10291f, 540.6f, 0.994507f, 0f),
        Key(1660, 2.10291f, 540.6f, 0.994507f, 0f),
        Key(1760, 2.10291f, 1444.5f, 0.994507f, -1.1f, out),
        Key(1840, 2.10291f, 1363.9496f, 0.994507f, -1.002051f),
        Key(3080, 2.10291f, 1363.9496f, 0.994507f, -1.002051f),
        Key(3200, 2.10291f, 540.6f, 0.994507f, 0f),
    )

    /**
     * Does the same as seamTop but starts 60 earlier, with sy turning positive.
     */
    val seamBottom = Track(
        Key(0, 2.10291f, 829.5f, 0.994507f, 0f),
        Key(1600, 2.10291f, 829.5f, 0.994507f, 0f),
        Key(1700, 2.10291f, -74.4f, 0.994507f, 1.1f, out),
        Key(1780, 2.10291f, 6.050375f, 0.994507f, 1.002051f),
        Key(3080, 2.10291f, 6.050375f, 0.994507f, 1.002051f),
        Key(3200, 2.10291f, 829.5f, 0.994507f, 0f),
    )
}
