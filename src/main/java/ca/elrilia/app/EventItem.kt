package ca.elrilia.app

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * One event as returned by the API, with price and date helpers.
 */
@Serializable
data class EventItem(
    val id: String,
    val title: String,
    val description: String = "",
    // Parsed by EventDates and shown in the event's own time zone.
    val startsAt: String,
    val endsAt: String? = null,
    val timeZone: String = "UTC",
    val venueName: String = "",
    val venueAddress: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val pricing: String = "free",
    val priceCents: Int = 0,
    val splitTotalCents: Int? = null,
    val currency: String = "cad",
    val capacity: Int? = null,
    val seatsLeft: Int? = null,
    val closed: Boolean = false,
    val status: String = "published",
    val visibility: String = "public",
    val listing: String? = null,
    val listingNote: String? = null,
    val host: EventHostInfo = EventHostInfo(),
    val url: String = "",
    val whatsappUrl: String = "",
    val distanceKm: Double? = null,
    val coming: Int? = null,
    val pollComing: Int? = null,
    val collectedCents: Int? = null,
    val groupId: String? = null,
    val question: String? = null,
    val questionRequired: Boolean? = null,
    val waitlist: Boolean? = null,
    val groups: List<AgeGroupItem>? = null,
    val payMethods: List<String>? = null,
) {
    /**
     * The match is exact and case-sensitive, so any other pricing value is treated as paid.
     */
    val isFree: Boolean get() = pricing == "free"
    /**
     * Only an exact zero counts as full. A null seatsLeft is never full, and neither is a negative
     * count.
     */
    val isFull: Boolean get() = seatsLeft == 0

    /** A public, published event whose listing request is still pending. */
    val waitingForApproval: Boolean
        get() = visibility == "public" && status == "published" && listing == "pending"

    /** A public event whose listing request was rejected. */
    val notListed: Boolean
        get() = visibility == "public" && listing == "rejected"

    /** The event's zone when valid, else the device zone. */
    val zone: ZoneId
        get() = runCatching { ZoneId.of(timeZone) }.getOrDefault(ZoneId.systemDefault())

    /** Start in the event's own zone. */
    val start: ZonedDateTime
        get() = EventDates.parse(startsAt).atZone(zone)

    /**
     * A split event with a total but a zero priceCents still goes to the formatter, so it shows a
     * zero price rather than the shared-cost text.
     */
    val priceText: String
        get() = when {
            // This is checked first, so a free event never shows a price even when priceCents is
            // nonzero.
            isFree -> "Free"
            // A split with neither price nor total has no number yet; the cost is shared after the event.
            pricing == "split" && priceCents == 0 && splitTotalCents == null ->
                "Cost shared after the event"
            else -> EventMoney.format(priceCents, currency)
        }

    /** Formatted start time in the event's own zone. */
    fun whenText(pattern: String = "EEE, MMM d, h:mm a"): String =
        start.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
}

/** Who hosts an event, as the API names them. */
@Serializable
data class EventHostInfo(val name: String = "")

/** Reads the API's event times: an instant ("2026-05-01T18:00:00Z", or with an offset), or a local time taken as UTC. */
object EventDates {
    fun parse(text: String): Instant = runCatching { OffsetDateTime.parse(text).toInstant() }
        .getOrElse { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }
}

/** Event prices: the app's one money format, and a fair share of a total. */
object EventMoney {
    fun format(cents: Int, currency: String): String = money(cents, currency)

    /** Each person's share of [totalCents], rounded up to the cent; 0 with no people. */
    fun suggestedShare(totalCents: Int, people: Int): Int = if (people <= 0) 0 else (totalCents + people - 1) / people
}
