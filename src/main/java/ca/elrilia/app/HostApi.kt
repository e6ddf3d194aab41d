package ca.elrilia.app

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

/**
 * Converts to the given zone first, then drops seconds and the offset, so the text only makes
 * sense alongside that zone.
 */
fun localDateTime(d: ZonedDateTime, zone: ZoneId): String =
    d.withZoneSameInstant(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))

/**
 * Always rendered in UTC with a trailing Z, whatever zone d carries.
 */
fun isoInstant(d: ZonedDateTime): String =
    DateTimeFormatter.ISO_INSTANT.format(d.toInstant())

/** Place suggestions matching [q]. */
suspend fun EventsClient.searchPlaces(q: String): List<PlaceSuggestion> {
    // A response without a places key decodes to an empty list rather than failing.
    @Serializable
    class Out(val places: List<PlaceSuggestion> = emptyList())

    return jsonConfig.decodeFromString<Out>(
        send("api/place-search", "GET", params = mapOf("q" to q))
    ).places
}

private fun EventsHost.helperPath(eventId: String): String =
    (if (isChurch) "api/church/events/" else "api/me/events/") + eventId + "/helpers"

/** Door helpers assigned to an event. */
suspend fun EventsHost.helpers(eventId: String): List<DoorHelper> =
    jsonConfig.decodeFromString<HelpersOut>(
        client.send(helperPath(eventId), "GET", params = emptyMap())
    ).helpers

/** Assign a door helper by email. Returns the updated helper list. */
suspend fun EventsHost.addHelper(eventId: String, email: String): List<DoorHelper> =
    jsonConfig.decodeFromString<HelpersOut>(
        client.send(helperPath(eventId), "POST", body = obj("email" to email))
    ).helpers

/** Remove a door helper from the event. Returns the updated helper list. */
suspend fun EventsHost.removeHelper(eventId: String, helperId: String): List<DoorHelper> =
    jsonConfig.decodeFromString<HelpersOut>(
        client.send("${helperPath(eventId)}/$helperId", "DELETE")
    ).helpers

/** Remove a walk-in registration. */
suspend fun EventsHost.removeWalkIn(eventId: String, registrationId: String) {
    // Must stay the same prefix helperPath chooses, so walk-ins and helpers hit the same event
    // scope.
    val base = if (isChurch) "api/church/events/" else "api/me/events/"
    // Removal is a POST with an empty JSON object body, not a DELETE.
    client.send("$base$eventId/walk-in/$registrationId/remove", "POST", body = obj())
}

/** Register a walk-in of [quantity] under [name]. */
suspend fun EventsHost.addWalkIn(eventId: String, name: String, quantity: Int): WalkInResult {
    val base = if (isChurch) "api/church/events/" else "api/me/events/"
    return jsonConfig.decodeFromString<WalkInResult>(
        client.send(
            "$base$eventId/walk-in", "POST",
            body = obj("name" to name, "quantity" to quantity),
        )
    )
}
