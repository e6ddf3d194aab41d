/*
 * Draws a gift's receipt section: the receipt number, then either a voided notice or the actions.
 * Editors can resend the receipt to the gift's email or send it to a typed address, each through
 * runGift with a send action. An unvoided receipt with a PDF link can also be shared.
 */
package ca.elrilia.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope

internal class GiftReceiptContent(
    private val receipt: GiftDetail.Receipt,
    private val canEdit: Boolean,
    private val detail: GiftDetail,
    private val scope: CoroutineScope,
    private val session: AdminSession,
    private val giftId: String,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val giftState: MutableState<GiftDetail>,
    private val otherEmailState: MutableState<String>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(formCard: ColumnScope) {
                        // Only the kind "official" is labelled "Tax receipt"; any other value,
                        // including an unknown one, shows as "Receipt".
                        InfoRow(if (receipt.kind == "official") "Tax receipt" else "Receipt", receipt.number)
                        // A voided receipt shows the notice alone, with no send or share controls.
                        if (receipt.voided) {
                            Text("This receipt was voided.",
                                color = colors.err, style = sans(17))
                        } else {
                            if (canEdit) {
                                // No resend button appears when the gift has no email on file.
                                detail.email?.let { e ->
                                    val resend = remember(scope, session, giftId) { { if (!busyState.value) { runGift(scope, busyState, errorState, noteState, session, giftState, { "Receipt emailed." }, SendReceiptAgainAction(giftId)) } } }
                                    SecondaryButton("Email it again to $e", onClick = resend)
                                }
                                Field(otherEmailState.value, { otherEmailState.value = it },
                                    "Another email address", KeyboardType.Email)
                                // Taps are ignored while busyState is true or the typed text lacks
                                // "@", so "a@b" goes through and "ab" does nothing; the lambda
                                // given to runGift clears the field and returns the note text.
                                val sendToOther = remember(scope, session, giftId) { { if (!busyState.value && otherEmailState.value.contains("@")) { runGift(scope, busyState, errorState, noteState, session, giftState, { otherEmailState.value = ""; "Receipt emailed." }, SendReceiptToOtherAction(giftId, otherEmailState)) } } }
                                SecondaryButton("Email to this address", onClick = sendToOther)
                            }
                            // Lets the admin pass the PDF link on through any app.
                            receipt.pdfUrl?.let { url ->
                                val sharePdf = remember(context, url) { { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
                                // sharePdf adds FLAG_ACTIVITY_NEW_TASK to the chooser so it can
                                // start even when context is not an Activity.
                                SecondaryButton("Share the PDF (Messages, WhatsApp...)", onClick = sharePdf)
                            }
                        }
    }
}
