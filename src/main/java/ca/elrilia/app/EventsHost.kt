/*
 * Host contract for the events screen: a client, a flag, and suspend calls to list, load, save,
 * remove and check in events.
 */
package ca.elrilia.app

/** Everything [HostedEventsScreen] needs from its host. */
interface EventsHost {
    val client: EventsClient
    val isChurch: Boolean
    suspend fun list(): HostedList?
    suspend fun detail(id: String): EventDetail?
    suspend fun save(draft: EventDraft, status: String, id: String?): EventItem
    suspend fun remove(id: String)
    suspend fun checkIn(code: String): CheckInResult
}
