package app.dorvoro.ui

import app.dorvoro.domain.Basket

/** A stable repeat action for a WAIT item. */
internal class RepeatWaitAction(
    private val onRepeat: (Basket.WaitBlock, Basket.Repeat) -> Unit,
    private val item: Basket.WaitBlock,
) : (Basket.Repeat) -> Unit {
    /**
     * Pairs the captured wait item with whichever interval the caller picks.
     */
    override fun invoke(interval: Basket.Repeat) = onRepeat(item, interval)
}
