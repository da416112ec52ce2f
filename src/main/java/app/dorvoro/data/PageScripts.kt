package app.dorvoro.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Plumbing for page scripts (such as DetailsPage): selectors are data, injected as a config object
 * at the [CONFIG_SLOT] placeholder, taken from defaults with optional overrides.
 */
object PageScripts {

    /** The placeholder each page script carries for its config object. */
    const val CONFIG_SLOT = "__CONFIG__"

    /** [script] with [CONFIG_SLOT] replaced by the merged defaults+overrides object. */
    fun withConfig(
        script: String,
        defaults: JsonObject,
        overrides: String?,
    ): String {
        return script.replace(CONFIG_SLOT, merge(defaults, overrides).toString())
    }

    /**
     * [defaults] with each key replaced by a non-blank string under the same key in [overrides],
     * when [overrides] parses as a JSON object.
     */
    fun merge(
        defaults: JsonObject,
        overrides: String?,
    ): JsonObject {
        // Overrides that are unreadable or not a JSON object leave the defaults as they are,
        // rather than failing.
        val overrideObject = overrides?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonObject
            ?: return defaults
        // Only keys already in the defaults are kept, so an override cannot add new config keys;
        // non-string or blank values are ignored.
        return JsonObject(
            defaults.mapValues { (key, value) ->
                val candidate = (overrideObject[key] as? JsonPrimitive)?.takeIf { it.isString && it.content.isNotBlank() }
                candidate ?: value
            },
        )
    }

    /**
     * The script result as an object, also when the host returned it wrapped in a JSON string;
     * null when it is not one.
     */
    fun parseResult(result: String): JsonObject? {
        // A result that is not valid JSON gives null instead of throwing.
        val decoded = try {
            Json.parseToJsonElement(result)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Some hosts return the script's JSON.stringify output encoded again as a JSON string, for
        // example "{\"view\":true}", so it is decoded a second time.
        val payload = if (decoded is JsonPrimitive && decoded.isString) {
            try {
                Json.parseToJsonElement(decoded.content)
            } catch (e: IllegalArgumentException) {
                return null
            }
        } else {
            decoded
        }
        // Arrays, numbers and null become null here, so callers only ever see an object.
        return payload as? JsonObject
    }
}
