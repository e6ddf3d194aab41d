package ca.elrilia.app

/** A host's events plus whether they may sell ([canSell]) and the
 *  time zone ([timeZone]) the event times are shown in. */
data class HostedList(val events: List<EventItem>, val canSell: Boolean, val timeZone: String? = null)
