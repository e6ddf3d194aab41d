package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal suspend fun submitNewPoll(
  host: OrganizerHost,
  groupId: String,
  list: List<String>,
  question: MutableState<String>,
  options: MutableState<String>,
) {
  // Fields are cleared only after createPoll returns, so a thrown failure leaves the typed
  // question and options in place.
  host.createPoll(groupId, question.value, list)
  question.value = ""
  options.value = ""
}
