/*
 * Renders the QR-code way of linking WhatsApp inside a form card, reading and writing state
 * holders supplied by the caller. Pressing the button turns showQrState on. A coroutine then asks
 * the client to connect and calls refresh with the shared holders, qrState and stState among them.
 * While showQrState is on, the code image appears only when the status given at construction reads
 * SCAN_QR_CODE and a bitmap is present; otherwise a spinner takes its place.
 */
package ca.elrilia.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WhatsAppLinkScreenOther(
    private val status: WaStatus,
    private val scope: CoroutineScope,
    private val client: EventsClient,
    private val showQrState: MutableState<Boolean>,
    private val qrState: MutableState<Bitmap?>,
    private val stState: MutableState<WaStatus?>,
    private val errorState: MutableState<String?>,
    private val groupsState: MutableState<List<WaGroup>>,
    private val pickedState: MutableState<Set<String>>
) {
  @Composable
  operator fun invoke(
    formCard: ColumnScope
  ) {
    // A failed connect sets it back to false, so the button returns to try again.
    if (showQrState.value) {
      // The null check is what makes the !! on the image below hold; if either check fails, the
      // spinner shows instead.
      if (status.status == "SCAN_QR_CODE" && qrState.value != null) {
        Text(
          text = "Scan this from the phone that has WhatsApp: Linked devices, Link a device.",
          color = colors.ink,
          style = sans(15)
        )
        // Full width with a 1:1 aspect ratio and Fit keeps the square code whole at any screen
        // width.
        Image(bitmap = qrState.value!!.asImageBitmap(), contentDescription = "WhatsApp link code", modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentScale = ContentScale.Fit)
      } else {
        // Shown until the QR code has arrived
        CircularProgressIndicator(
          color = colors.brand
        )
      }
    } else {
      SecondaryButton(
        "Show a QR code instead",
        onClick = {
          showQrState.value = true
          scope.launch {
            try {
              client.waConnect()
              refresh(client, stState, errorState, qrState, groupsState, pickedState, showQrState)
            } catch (e: Exception) {
              // A null message clears any earlier error rather than showing one.
              errorState.value = e.message
              showQrState.value = false
            }
          }
        }
      )
    }
    Text(
      text = "Open this screen on one device and scan the QR code with the phone that has WhatsApp.",
      color = colors.muted,
      style = sans(14)
    )
  }
}
