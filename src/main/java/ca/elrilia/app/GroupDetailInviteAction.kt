/*
 * Invites the listed emails, then clears the input and reports how many invites were sent;
 * failures land in error.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun inviteGroupAction(
    host: OrganizerHost,
    groupId: String,
    list: List<String>,
    emails: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
) {
    try {
        val n = invite(host, groupId, list)
        emails.value = ""
        notice.value = "Sent $n invites."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    }
}
