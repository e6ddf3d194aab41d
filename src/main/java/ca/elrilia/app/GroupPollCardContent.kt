/*
 * Renders one poll's question, options and tallies inside the caller's column. Every vote, vote
 * change and close goes through runPollAction, which is handed the shared busy, error and polls
 * state along with the specific request. Managers also get a WhatsApp link that carries the poll's
 * share text.
 */
package ca.elrilia.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Card body for one group poll: options with vote counts, voting for members,
// and share/close actions for managers while the poll is open.
@Composable
internal fun ColumnScope.GroupPollCardContent(
  poll: GroupPoll,
  manages: Boolean,
  ctx: Context,
  scope: CoroutineScope,
  host: OrganizerHost,
  groupId: String,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  polls: MutableState<List<GroupPoll>>,
) {
    // A closed poll gets a suffix on its title, and the closed flag also hides every vote button
    // and both manager actions below.
    Text(poll.question + if (poll.closed) " · closed" else "", style = sans(17, FontWeight.Bold), color = colors.ink)
    for (o in poll.options) {
      Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // When myOptionId equals an option's id, that option is the member's current vote; a null
        // myOptionId means no vote yet.
        Text(o.label + if (poll.myOptionId == o.id) " · your vote" else "", style = sans(17), color = colors.ink, modifier = Modifier.weight(1f))
        Text(o.votes.toString(), style = sans(15), color = colors.muted)
        // The already-chosen option gets no button, so with myOptionId "b" the other options show
        // "Change" and "b" shows none.
        if (!poll.closed && poll.myOptionId != o.id) {
          Text(
            if (poll.myOptionId == null) "Vote" else "Change",
            style = sans(15, FontWeight.Bold), color = colors.brand,
            modifier = Modifier.clickableNoRipple {
              // Voting and closing pass runPollAction the same arguments, and only the trailing
              // request lambda differs.
              runPollAction(
                scope,
                busy,
                error,
                host,
                groupId,
                polls,
              ) { castPollVote(host, groupId, poll, o) }
            }.padding(8.dp),
          )
        }
      }
    }
    if (manages && !poll.closed) {
      // Uri.encode escapes the share text so that spaces and ampersands stay inside the text query
      // parameter.
      Tap("Share on WhatsApp") { openUrl(ctx, "https://wa.me/?text=" + Uri.encode(poll.shareText)) }
      Tap("Close poll", color = colors.err) {
        runPollAction(
          scope,
          busy,
          error,
          host,
          groupId,
          polls,
        ) { closeGroupPoll(host, groupId, poll) }
      }
    }
}
