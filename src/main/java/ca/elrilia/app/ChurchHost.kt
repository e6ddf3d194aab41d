/*
 * Implements EventsHost for church events by sending requests to paths under api/church through
 * the shared client and decoding each JSON reply with jsonConfig.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * A church-admin host.
 */
class ChurchHost(override val client: EventsClient) : EventsHost {
    override val isChurch = true

    override suspend fun list(): HostedList {
        /** The list response: its events plus a time zone. */
        @Serializable
        class Out(val events: List<EventItem> = emptyList(), val timeZone: String? = null)

        // If the reply omits events or timeZone, Out's defaults turn them into an empty list and
        // null.
        val out = jsonConfig.decodeFromString(
            Out.serializer(),
            client.send("api/church/events", "GET", emptyMap()),
        )
        return HostedList(out.events, true, out.timeZone)
    }

    override suspend fun detail(id: String): EventDetail =
        jsonConfig.decodeFromString(
            EventDetail.serializer(),
            client.send("api/church/events/$id", "GET", emptyMap()),
        )

    /**
     * A null id creates an event with a POST to the collection path; any other id replaces that
     * event with a PUT to its own path, so id 7 goes to api/church/events/7.
     */
    override suspend fun save(
        draft: EventDraft,
        status: String,
        id: String?,
    ): EventItem =
        jsonConfig.decodeFromString(
            EventItem.serializer(),
            client.send(
                path = id?.let { "api/church/events/$it" } ?: "api/church/events",
                method = if (id == null) "POST" else "PUT",
                body = draft.churchBody(status),
            ),
        )

    override suspend fun checkIn(code: String): CheckInResult =
        jsonConfig.decodeFromString(
            CheckInResult.serializer(),
            client.send("api/church/checkin", "POST", body = obj("code" to code)),
        )

    override suspend fun remove(id: String) {
        client.send("api/church/events/$id", "DELETE")
    }
}
