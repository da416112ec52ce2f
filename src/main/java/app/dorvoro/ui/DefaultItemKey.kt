package app.dorvoro.ui

/** Default content type of every basket item: none. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
