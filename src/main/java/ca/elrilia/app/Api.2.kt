package ca.elrilia.app

import kotlinx.serialization.json.Json

val JsonConfig = Json {
    ignoreUnknownKeys = true  // tolerate fields the models don't declare
    // Nulls are left out when encoding; absent nullable fields decode as null.
    explicitNulls = false
}
