package ca.elrilia.app

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * POST /api/church/register, adopt the returned session on success, and map each other
 * response to its field errors / message.
 */
internal suspend fun submitRegisterOrg(
    body: JsonObject,
    session: AdminSession,
    message: MutableState<String?>,
    fieldErrors: MutableState<Set<String>>,
    emailTaken: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        val r = postJson("api/church/register", body)
        val t = r.token()
        // A 2xx reply without a token matches none of the status branches and ends in the generic
        // failure message.
        if (r.status in 200..299 && t != null) {
            // The returned token becomes the admin session.
            session.adopt(t)
        } else if (r.status == 429) {
            message.value = "Too many tries. Please wait an hour and try again."
        } else if (r.status == 409) {
            message.value = "That organization is already registered. Ask its owner to invite you from Team."
        } else if (r.status == 400) {
            // Mark the offending fields and flag an email that is already taken.
            val o = runCatching { jsonConfig.parseToJsonElement(r.body).jsonObject }.getOrNull()
            // An unparseable body or a missing "fields" key clears the set, while a non-array
            // "fields" throws into the catch below.
            fieldErrors.value = o?.get("fields")?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
            // An absent, null or non-boolean value counts as false.
            emailTaken.value = o?.get("emailTaken")?.jsonPrimitive?.booleanOrNull == true
            message.value = "Please fix the fields marked below."
        } else message.value = "We couldn't register right now. Please try again."
    } catch (e: Exception) {
        // A null exception message clears any message shown.
        message.value = e.message
    } finally {
        // Always release the busy guard, whatever the outcome.
        busy.value = false
    }
}
