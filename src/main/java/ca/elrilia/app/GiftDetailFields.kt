/*
 * Renders donor text fields bound to caller-owned mutable states, plus a button that passes those
 * states to runGift with an IssueReceiptAction. Because the states are hoisted, each keystroke
 * updates values the caller also holds. busyState both disables the button and swaps its label
 * while runGift works. The success note is picked from the email text at the moment it is built.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope

/** Donor details inside the gift's form card, with the button that creates the receipt. */
internal class GiftDetailFields(
    private val gift: GiftDetail,
    private val scope: CoroutineScope,
    private val session: AdminSession,
    private val giftId: String,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val streetState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val provinceState: MutableState<String>,
    private val postalState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val giftState: MutableState<GiftDetail>
) {

    /**
     * Each recomposition reads the current state values. IssueReceiptAction receives the state
     * objects themselves rather than copies of their strings.
     */
    @Composable
    operator fun invoke(formCard: ColumnScope) {
        // Each field writes its new text straight back into its own state, so the caller sees the
        // edit without any extra step.
        Field(nameState.value, { nameState.value = it }, "Donor name", KeyboardType.Text)
        Field(emailState.value, { emailState.value = it }, "Email (optional)", KeyboardType.Email)
        // Address fields show only when the gift needs them, but their states are passed to
        // IssueReceiptAction either way.
        if (gift.needsAddress) {
            Field(streetState.value, { streetState.value = it }, "Street", KeyboardType.Text)
            Field(cityState.value, { cityState.value = it }, "City", KeyboardType.Text)
            Field(provinceState.value, { provinceState.value = it }, "Province or state", KeyboardType.Text)
            Field(postalState.value, { postalState.value = it }, "Postal code", KeyboardType.Text)
        }
        // The button stays disabled while busy and until the trimmed name has at least two
        // characters. For example, " A " trims to "A" (length 1) and stays disabled, while "Al"
        // enables it.
        PrimaryButton(
            text = if (busyState.value) "Working" else "Create receipt",
            enabled = !busyState.value && nameState.value.trim().length >= 2,
            onClick = {
                runGift(
                    scope, busyState, errorState, noteState, session, giftState,
                    { _ -> if (emailState.value.contains("@")) "Receipt created and emailed." else "Receipt created. Use Share the PDF to send it." },
                    IssueReceiptAction(giftId, nameState, emailState, streetState, cityState, provinceState, postalState),
                )
            },
        )
        Text(
            "With an email it goes out right away. Without one you can share the PDF from here.",
            color = colors.muted, style = sans(14),
        )
    }
}
