package stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns

/**
 * Stand-in for the phone's calendar provider (CalendarContract, authority `com.android.calendar`),
 * which this machine lacks: the `calendars` and `events` tables held in memory, with query,
 * insert, update and delete on `content://com.android.calendar/{table}` and `/{table}/{id}`.
 *
 * Selections are the forms the app's calendar copy writes: conditions joined by `AND`, each
 * `column op value` (op `=`, `!=`, `<`, `<=`, `>`, `>=`) or `column IN (value, …)`, where a value is
 * `?` (taken from the selection args in order), a number or a 'quoted' string. Values compare as
 * numbers when both sides read as numbers, else as text. Rows come back in insertion order; the
 * sort order and the sync-adapter query parameters are not read. Deleting removes the row.
 *
 * Registered under Robolectric by the start command and the tests:
 * `Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)`.
 */
class CalendarProviderStub : ContentProvider() {

    private val tables = mapOf(
        CALENDARS to LinkedHashMap<Long, ContentValues>(),
        EVENTS to LinkedHashMap<Long, ContentValues>(),
    )
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? {
        val name = if (table(uri) === tables[EVENTS]) "event" else "calendar"
        return if (idOf(uri) == null) "vnd.android.cursor.dir/$name" else "vnd.android.cursor.item/$name"
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val rows = matching(uri, selection, selectionArgs)
        val columns = projection?.toList()
            ?: (listOf(BaseColumns._ID) + rows.flatMap { it.keySet() }).distinct()
        return MatrixCursor(columns.toTypedArray()).apply {
            rows.forEach { row -> addRow(columns.map { row.get(it) }) }
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = table(uri)
        require(idOf(uri) == null) { "insert into a row: $uri" }
        val id = nextId++
        table[id] = ContentValues(values ?: ContentValues()).apply {
            put(BaseColumns._ID, id)
            // As on the phone, a new event is not deleted until a delete marks it.
            if (table === tables[EVENTS] && !containsKey(DELETED)) put(DELETED, 0)
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val rows = matching(uri, selection, selectionArgs)
        rows.forEach { row -> values?.let(row::putAll) }
        return rows.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = table(uri)
        val rows = matching(uri, selection, selectionArgs)
        rows.forEach { table.remove(it.getAsLong(BaseColumns._ID)) }
        return rows.size
    }

    /** The rows of [uri]'s table (only its row when the uri ends in an id) that [selection] admits. */
    private fun matching(uri: Uri, selection: String?, args: Array<out String>?): List<ContentValues> {
        val id = idOf(uri)
        val where = parse(selection, args)
        return table(uri).values.filter { row ->
            (id == null || row.getAsLong(BaseColumns._ID) == id) && where.all { it.admits(row) }
        }
    }

    private fun table(uri: Uri): MutableMap<Long, ContentValues> =
        tables[uri.pathSegments.firstOrNull()] ?: throw IllegalArgumentException("unknown uri: $uri")

    private fun idOf(uri: Uri): Long? = uri.pathSegments.getOrNull(1)?.toLong()

    /** One condition of a selection, with its values already bound. */
    private class Condition(val column: String, val op: String, val values: List<String>) {
        fun admits(row: ContentValues): Boolean {
            val have = when (val v = row.get(column)) {
                null -> return false
                is Boolean -> if (v) "1" else "0"
                else -> v.toString()
            }
            if (op == "IN") return values.any { compare(have, it) == 0 }
            val c = compare(have, values.single())
            return when (op) {
                "=" -> c == 0
                "!=", "<>" -> c != 0
                "<" -> c < 0
                "<=" -> c <= 0
                ">" -> c > 0
                else -> c >= 0
            }
        }

        private fun compare(a: String, b: String): Int {
            val x = a.toBigDecimalOrNull()
            val y = b.toBigDecimalOrNull()
            return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
        }
    }

    private fun parse(selection: String?, args: Array<out String>?): List<Condition> {
        if (selection.isNullOrBlank()) return emptyList()
        val given = ArrayDeque(args.orEmpty().toList())
        fun bind(token: String): String = token.trim().let {
            when {
                it == "?" -> given.removeFirst()
                it.length >= 2 && it.startsWith("'") && it.endsWith("'") -> it.substring(1, it.length - 1)
                else -> it
            }
        }
        return selection.trim().split(AND).map { term ->
            IN_LIST.matchEntire(term.trim())?.let { m ->
                Condition(m.groupValues[1], "IN", m.groupValues[2].split(',').map(::bind))
            } ?: COMPARISON.matchEntire(term.trim())?.let { m ->
                Condition(m.groupValues[1], m.groupValues[2], listOf(bind(m.groupValues[3])))
            } ?: throw IllegalArgumentException("selection form not supported: $term")
        }
    }

    private companion object {
        const val CALENDARS = "calendars"
        const val EVENTS = "events"
        const val DELETED = "deleted"
        val AND = Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)
        val IN_LIST = Regex("(\\w+)\\s+IN\\s*\\((.*)\\)", RegexOption.IGNORE_CASE)
        val COMPARISON = Regex("(\\w+)\\s*(!=|<>|<=|>=|=|<|>)\\s*(.+)")
    }
}
