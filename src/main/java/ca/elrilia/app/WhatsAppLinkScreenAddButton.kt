package ca.elrilia.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Dismiss button of the add-group dialog; closes it by clearing [showAdd]. */
internal class WhatsAppLinkScreenAddButton(private val showAdd: MutableState<Boolean>) {
	@Composable
	operator fun invoke() {
		// With no keys, the lambda is made once; it only clears the flag and changes nothing else.
		val onClick = remember { { showAdd.value = false } }
		TextButton(onClick = onClick) {
			Text("Cancel")
		}
	}
}
