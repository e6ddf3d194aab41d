package ca.elrilia.app

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject

/**
 * The editable working copy of an event, with wall-clock times set in the event's own zone.
 */
data class EventDraft(
    val title: String = "",
    val description: String = "",
    val timeZone: ZoneId = ZoneId.systemDefault(),
    val start: ZonedDateTime = nextWeek(hour = 18),
    val hasEnd: Boolean = false,
    val end: ZonedDateTime = nextWeek(hour = 21),
    val venueName: String = "",
    val venueAddress: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val placeId: String? = null,
    val capacity: Int? = null,
    val pricing: String = "free",
    val priceCents: Int = 0,
    val splitTotalCents: Int? = null,
    val payLater: Boolean = false,
    val etransferEmail: String = "",
    val payCard: Boolean = true,
    val payEtransfer: Boolean = false,
    val payCash: Boolean = false,
    val visibility: String = "unlisted",
    val hostName: String = "",
    val groupId: String? = null,
    /** An optional question for guests; blank means none. */
    val question: String = "",
    val questionRequired: Boolean = false,
    val waitlist: Boolean = false,
    /** Age groups, sent only for ticketed and split-pay events. */
    val ageGroups: List<AgeGroupDraft> = emptyList(),
) {

    /** Wire fields for the question, waitlist and age groups — blank labels are dropped and
     *  weights are sent as percent × 10. */
    private fun extras(): Map<String, Any?> {
        // Trimming makes a whitespace-only question count as no question.
        val q = question.trim()
        // The waitlist is only sent as on when a capacity is set.
        return mapOf(
            "question" to q.ifEmpty { null },
            // A question can only be required when there is one.
            "questionRequired" to (q.isNotEmpty() && questionRequired),
            "waitlist" to (capacity != null && waitlist),
            "ageGroups" to if (pricing == "ticket" || pricing == "split")
                ageGroups.filter { it.label.isNotBlank() }
                    .map {
                        // Split groups always carry a price of zero; only ticketed groups send
                        // their own price. A 25 percent group is sent with a weight of 250.
                        mapOf(
                            "id" to it.serverId,
                            "label" to it.label.trim(),
                            "weight" to it.percent * 10,
                            "priceCents" to if (pricing == "ticket") it.priceCents else 0,
                        )
                    }
            else emptyList<Any>(),
        )
    }

    /** The organizer wire shape, with local times and the event's zone. */
    fun organizerBody(status: String): JsonObject = obj(
        "title" to title,
        "description" to description,
        "startsAt" to localDateTime(start, timeZone),
        "endsAt" to (if (hasEnd) localDateTime(end, timeZone) else null),
        "timeZone" to timeZone.id,
        "venueName" to venueName,
        "venueAddress" to venueAddress,
        "capacity" to capacity,
        "pricing" to pricing,
        "priceCents" to if (pricing == "free") 0 else priceCents,
        "splitTotalCents" to (if (pricing == "split") splitTotalCents else null),
        "visibility" to visibility,
        "status" to status,
        "hostName" to hostName,
        "lat" to lat,
        "lng" to lng,
        "placeId" to placeId,
        "groupId" to groupId,
        *payMethodsPart().toList().toTypedArray(),
        *extras().toList().toTypedArray(),
    )

    /** Payment methods for the wire. Empty for free events or when none is picked;
     *  split with pay-later forces e-transfer. */
    private fun payMethodsPart(): Map<String, Any?> {
        val selected = listOfNotNull(
            "card".takeIf { payCard },
            "etransfer".takeIf { payEtransfer },
            "cash".takeIf { payCash },
        )
        // A blank or whitespace-only email is sent as null rather than an empty string.
        val email = etransferEmail.trim().ifEmpty { null }
        return when {
            // This branch comes first, so a pay-later split always sends e-transfer alone,
            // whatever boxes are ticked. It sends the email even when payEtransfer is off.
            pricing == "split" && payLater ->
                mapOf("payMethods" to listOf("etransfer"), "etransferEmail" to email)
            // Free events send no methods even if some are ticked. The email goes out only when
            // e-transfer is one of them.
            pricing != "free" && selected.isNotEmpty() ->
                mapOf("payMethods" to selected, "etransferEmail" to (email.takeIf { payEtransfer }))
            else -> emptyMap()
        }
    }

    /** The church-host wire shape, with instant times. */
    fun churchBody(status: String): JsonObject = obj(
        "title" to title,
        "description" to description,
        "startsAt" to isoInstant(start),
        "endsAt" to (if (hasEnd) isoInstant(end) else null),
        "venueName" to venueName,
        "venueAddress" to venueAddress,
        "lat" to lat,
        "lng" to lng,
        "placeId" to placeId,
        "capacity" to capacity,
        "priceCents" to if (pricing == "free") 0 else priceCents,
        "status" to status,
        *payMethodsPart().toList().toTypedArray(),
        *extras().toList().toTypedArray(),
    )
    companion object {
        // Truncating to the day zeroes the minutes and seconds, so hour 18 gives 18:00 seven days
        // from today. This uses the device zone unless one is passed, not the draft's timeZone.
        fun nextWeek(hour: Int, zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime =
            ZonedDateTime.now(zone).plusDays(7).truncatedTo(ChronoUnit.DAYS).withHour(hour)

        // An event without an end still gets an end three hours after the start, so turning hasEnd
        // on shows a usable time. The stored end is placed in the event's own zone.
        fun from(e: EventItem): EventDraft = EventDraft(
            title = e.title,
            description = e.description,
            timeZone = e.zone,
            start = e.start,
            hasEnd = e.endsAt != null,
            end = e.endsAt?.let { EventDates.parse(it).atZone(e.zone) } ?: e.start.plusHours(3),
            venueName = e.venueName,
            venueAddress = e.venueAddress,
            lat = e.lat,
            lng = e.lng,
            capacity = e.capacity,
            pricing = e.pricing,
            priceCents = e.priceCents,
            splitTotalCents = e.splitTotalCents,
            // A split event with neither a price nor a total is treated as pay-later.
            payLater = e.pricing == "split" && e.priceCents == 0 && e.splitTotalCents == null,
            // No payment methods means card, the default.
            payCard = e.payMethods.isNullOrEmpty() || "card" in e.payMethods.orEmpty(),
            payEtransfer = "etransfer" in e.payMethods.orEmpty(),
            payCash = "cash" in e.payMethods.orEmpty(),
            visibility = e.visibility,
            hostName = e.host.name,
            groupId = e.groupId,
            question = e.question.orEmpty(),
            questionRequired = e.questionRequired ?: false,
            waitlist = e.waitlist ?: false,
            ageGroups = e.groups.orEmpty().map {
                // The weight comes back divided by ten with integer division, so a weight of 255
                // loads as 25 percent and is sent again as 250.
                AgeGroupDraft(serverId = it.id, label = it.label, percent = it.weight / 10, priceCents = it.priceCents)
            },
        )
    }
}
