package ca.elrilia.app

import kotlinx.serialization.Serializable

/** The event an https link's path (/e/<id>) names; null when nothing matches or the call fails. */
suspend fun EventsClient.eventForLink(path: String): EventItem? = runCatching {
    jsonConfig.decodeFromString<EventItem>(send("api/events/link", params = mapOf("path" to path)))
}.getOrNull()

/** Upcoming public events near the place [label] names. */
suspend fun EventsClient.events(label: String): List<EventItem> =
    jsonConfig.decodeFromString<Discovery>(send("api/events", params = mapOf("near" to label))).events

/** Upcoming events at the airfield [ident], with distances from [label]. */
suspend fun EventsClient.aerodromeEvents(ident: String, label: String): List<EventItem> =
    jsonConfig.decodeFromString<Discovery>(send("api/events/aerodrome/$ident", params = mapOf("near" to label))).events

/** Reports the event for the reason [key]. */
suspend fun EventsClient.report(eventId: String, key: String) {
    send("api/events/$eventId/report", "POST", body = obj("reason" to key))
}

/** The signed-in person's tickets. */
suspend fun EventsClient.tickets(): List<Ticket> {
    @Serializable
    class Out(val tickets: List<Ticket> = emptyList())
    return jsonConfig.decodeFromString<Out>(send("api/me/tickets")).tickets
}

/** Cancels one of the signed-in person's tickets. */
suspend fun EventsClient.cancelTicket(ticketId: String) {
    send("api/me/tickets/$ticketId/cancel", "POST", body = obj())
}

/** What registering for the event offers. */
suspend fun EventsClient.registerOptions(eventId: String): RegisterOptions =
    jsonConfig.decodeFromString(send("api/events/$eventId/register"))

/** Registers [quantity] people (by age group when [groups] is set), or joins the waitlist. */
suspend fun EventsClient.register(
    eventId: String, name: String, email: String, quantity: Int, groups: Map<String, Int>,
    answer: String, amountCents: Int?, payMethod: String, waitlist: Boolean,
): Registered = jsonConfig.decodeFromString(
    send(
        "api/events/$eventId/register", "POST", body = obj(
            "name" to name, "email" to email, "quantity" to quantity, "groups" to groups, "answer" to answer,
            "amountCents" to amountCents, "payMethod" to payMethod, "waitlist" to waitlist,
        )
    )
)
