package ca.elrilia.app

import java.time.Instant
import kotlinx.serialization.Serializable

/** The host's view of one event: the event, who is coming and who is waiting. */
@Serializable
data class EventDetail(
    val event: EventItem,
    val attendees: List<Attendee> = emptyList(),
    val waitlist: List<WaitlistEntry> = emptyList(),
)

/** A door helper of an event: someone who may check tickets, by the email they sign in with. */
@Serializable
data class DoorHelper(val id: String, val email: String)

/** An event the signed-in person helps at, at the door. */
@Serializable
data class DoorEvent(val id: String, val title: String, val startsAt: String = "", val hostName: String = "")

/** The words a host sees for an event's status. */
fun statusText(status: String): String = when (status) {
    "published" -> "Live"
    "draft" -> "Draft"
    "cancelled" -> "Cancelled"
    else -> status.replaceFirstChar { it.uppercase() }
}

/** A live event can be removed only once it is over; drafts and cancelled events any time. */
fun canRemove(e: EventItem): Boolean =
    e.status != "published" || EventDates.parse(e.endsAt ?: e.startsAt).isBefore(Instant.now())
