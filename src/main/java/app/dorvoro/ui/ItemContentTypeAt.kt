package app.dorvoro.ui

/** Maps an item index to the content type of the item at that index, alongside [ItemKeyAt]. */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Same index contract as ItemKeyAt: an out-of-range index throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
