/*
 * Implements the organizer side of an events host by sending each request through the supplied
 * client to a path under api/me and decoding the JSON reply with jsonConfig. The shared host calls
 * list, fetch, save and remove events and check in codes, while the extra methods reach an event's
 * WhatsApp contacts, unanswered reminders, door helping, church tokens and web links. Several
 * methods declare a local serializable class that reads just the field they need from the reply.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class OrganizerHost(override val client: EventsClient) : EventsHost {

    override val isChurch: Boolean get() = false

    override suspend fun list(): HostedList {
        /** `{ events, canSell }` reply of `GET api/me/events`. */
        @Serializable
        class Out(
            val events: List<EventItem> = emptyList(),
            val canSell: Boolean = false,
        )

        val text = client.send("api/me/events", "GET", emptyMap())
        // Fields missing from the reply fall back to the Out defaults, so an absent list gives no
        // events and canSell false.
        val out = jsonConfig.decodeFromString<Out>(text)
        return HostedList(out.events, out.canSell)
    }

    override suspend fun detail(id: String): EventDetail {
        val text = client.send("api/me/events/$id", "GET", emptyMap())
        return jsonConfig.decodeFromString(text)
    }

    override suspend fun save(draft: EventDraft, status: String, id: String?): EventItem {
        // A null id creates an event with POST to the collection path, while a given id updates it
        // with PUT at its own path, e.g. "42" gives PUT api/me/events/42. The status travels
        // inside the body that organizerBody builds.
        val path = if (id == null) "api/me/events" else "api/me/events/$id"
        val method = if (id == null) "POST" else "PUT"
        val text = client.send(path, method, body = draft.organizerBody(status))
        return jsonConfig.decodeFromString(text)
    }

    override suspend fun remove(id: String) {
        client.send("api/me/events/$id", "DELETE")
    }

    /** WhatsApp contacts of an event. */
    suspend fun whatsApp(eventId: String): WhatsAppList =
        jsonConfig.decodeFromString(client.send("api/me/events/$eventId/whatsapp", "GET", emptyMap()))

    /**
     * Returns the whole contact list as the server reports it after the addition, not just the new
     * contact.
     */
    suspend fun addWhatsApp(eventId: String, name: String, phone: String, shareWithGroup: Boolean): WhatsAppList =
        jsonConfig.decodeFromString(client.send(
            "api/me/events/$eventId/whatsapp", "POST",
            body = obj("name" to name, "phone" to phone, "shareWithGroup" to shareWithGroup),
        ))

    /**
     * The contact to drop goes in the third-argument map rather than in a body.
     */
    suspend fun removeWhatsApp(eventId: String, contactId: String): WhatsAppList =
        jsonConfig.decodeFromString(client.send(
            "api/me/events/$eventId/whatsapp", "DELETE", mapOf("contactId" to contactId),
        ))

    /** `POST api/me/checkin` with the scanned code. */
    override suspend fun checkIn(code: String): CheckInResult =
        jsonConfig.decodeFromString(client.send("api/me/checkin", "POST", body = obj("code" to code)))

    /** Sends `{action:"nudge"}` to `api/me/events/{id}/money`; returns the reported count, or 0. */
    suspend fun remindUnanswered(eventId: String): Int {
        @Serializable
        class Out(val n: Int? = null)

        // A reply with n missing or null yields 0.
        return (jsonConfig.decodeFromString<Out>(
            client.send("api/me/events/$eventId/money", "POST", body = obj("action" to "nudge")),
        ).n) ?: 0
    }

    /** The door events of the current user. */
    suspend fun doorEvents(): List<DoorEvent> {
        @Serializable
        class Out(val events: List<DoorEvent> = emptyList())

        return jsonConfig.decodeFromString<Out>(client.send("api/me/door", "GET", emptyMap())).events
    }

    /** Remove yourself as a door helper for an event. Returns the remaining door events. */
    suspend fun stopHelping(eventId: String): List<DoorEvent> {
        @Serializable
        class Out(val events: List<DoorEvent> = emptyList())

        // Decoding follows the DELETE, and a reply without events gives an empty list.
        return jsonConfig.decodeFromString<Out>(client.send("api/me/door/$eventId", "DELETE")).events
    }

    /** Churches available to the current user. */
    suspend fun churches(): List<ChurchRole> {
        @Serializable
        class Out(val churches: List<ChurchRole> = emptyList())

        return jsonConfig.decodeFromString<Out>(client.send("api/me/church-token", "GET", emptyMap())).churches
    }

    /** Requests a church token and returns a [ChurchHost] using it. */
    suspend fun churchHost(churchId: String): ChurchHost {
        @Serializable
        class Out(val token: String)

        // The token field has no default, so a reply lacking it fails decoding.
        val out = jsonConfig.decodeFromString<Out>(
            client.send("api/me/church-token", "POST", body = obj("churchId" to churchId)))
        // The returned host's client is built from the new token alone.
        return ChurchHost(EventsClient(out.token))
    }

    /** Web URL that leads to [path]. */
    suspend fun webLink(path: String): String {
        @Serializable
        class Out(val url: String)

        // The target path is sent under the key "next".
        return jsonConfig.decodeFromString<Out>(client.send("api/me/web-link", "POST", body = obj("next" to path))).url
    }
}
