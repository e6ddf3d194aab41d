/*
 * Renders the phone-number way of linking WhatsApp: a number field, a button that requests a
 * pairing code, the code once received, and a warning when the last link failed. The button's
 * coroutine runs waStartPairing with the typed number, then waWait with 1, then refresh over the
 * shared holders, in that order. The pairing code is stored before the wait and refresh are
 * called.
 */
package ca.elrilia.app

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WhatsAppLinkScreenPhone(
    private val scope: CoroutineScope,
    private val client: EventsClient,
    private val status: WaStatus,
    private val phoneState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pairingState: MutableState<String?>,
    private val stState: MutableState<WaStatus?>,
    private val qrState: MutableState<Bitmap?>,
    private val groupsState: MutableState<List<WaGroup>>,
    private val pickedState: MutableState<Set<String>>,
    private val showQrState: MutableState<Boolean>
) {
  @Composable
  operator fun invoke(
    formCard: ColumnScope
  ) {
    // The number is cut to at most 20 characters as it is typed
    Field(
      phoneState.value,
      { s -> phoneState.value = s.take(20) },
      "Your WhatsApp number, with country code",
      KeyboardType.Phone
    )
    // Both label and enabled flag read busyState, so a tap disables the button until its coroutine
    // ends. For example, 12-345-678 has 8 digits and enables the button, while 12 345 67 has 7 and
    // does not.
    PrimaryButton(
      if (busyState.value) "Getting your code" else "Get my link code",
      // A number needs at least 8 digits before a code can be requested
      enabled = !busyState.value && phoneState.value.count { it.isDigit() } >= 8,
      onClick = {
        busyState.value = true
        errorState.value = null
        scope.launch {
          try {
            pairingState.value = waStartPairing(client, phoneState.value)
            stState.value = waWait(client, 1)
            refresh(client, stState, errorState, qrState, groupsState, pickedState, showQrState)
          } catch (e: Exception) {
            // A null message leaves no error text shown.
            errorState.value = e.message
          }
          // Outside the try, so the button comes back after success and failure alike.
          busyState.value = false
        }
      }
    )
    val pairing = pairingState.value
    // The code stays visible after a later failure, since nothing here clears pairingState.
    if (pairing != null) {
      Text(
        text = pairing,
        color = colors.ink,
        style = mono(28)
      )
    }
    if (status.status == "FAILED") {
      Text(
        text = "The last link expired. Get a new code.",
        color = colors.err,
        style = sans(15)
      )
    }
    Text(
      text = "Then in WhatsApp go to Linked devices, Link a device, then Link with phone number instead, and type the code.",
      color = colors.muted,
      style = sans(14)
    )
  }
}
