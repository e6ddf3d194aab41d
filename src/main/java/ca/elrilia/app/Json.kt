package ca.elrilia.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

val jsonConfig = Json {
    ignoreUnknownKeys = true  // tolerate fields the models don't declare
    // Nulls are left out when encoding; absent nullable fields decode as null.
    explicitNulls = false
}

/** A JSON object from pairs whose values are strings, numbers, booleans, nulls, lists, maps or JSON. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

private fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to json(x) })
    is Iterable<*> -> JsonArray(v.map(::json))
    is Array<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}
