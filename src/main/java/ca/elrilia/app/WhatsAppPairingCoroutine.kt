/*
 * Performs the phone-number pairing step of a WhatsApp link. run asks the client for a code for
 * the current phone value and publishes it, then reloads status, QR, groups and picks through
 * refresh. All results go into caller-owned MutableState values.
 */
package ca.elrilia.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class WhatsAppPairingCoroutine(
                    private val client: EventsClient,
                    private val phone: MutableState<String>,
                    private val pairing: MutableState<String>,
                    private val st: MutableState<WaStatus?>,
                    private val error: MutableState<String?>,
                    private val qr: MutableState<Bitmap?>,
                    private val groups: MutableState<List<WaGroup>>,
                    private val picked: MutableState<Set<String>>,
                    private val showQr: MutableState<Boolean>,
                    private val busy: MutableState<Boolean>
                ) {
                    // Requests a pairing code for the entered phone number, then reloads the link status
                    suspend fun run() {
                        try {
                            // If waCode throws, pairing keeps its old value and refresh is
                            // skipped.
                            pairing.value = client.waCode(phone.value)
                            refresh(client, st, error, qr, groups, picked, showQr)
                        } catch (e: Exception) {
                            // The exception message may be null, which leaves error null.
                            error.value = e.message
                        } finally {
                            // busy is cleared on success and on failure alike.
                            busy.value = false
                        }
                    }
}
