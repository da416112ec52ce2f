package app.dorvoro.ui

/** Maps an item index to the key of the item at that index. */
class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
