package ca.elrilia.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// When the app resumes after the card payment page was opened, clears the paying flag
// and closes the give screen. The observer is removed again when the effect is disposed.
private fun DisposableEffectScope.closeAfterPayment(
    owner: LifecycleOwner,
    onClose: () -> Unit,
    paying: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME && paying.value) {
            // Cleared before closing so that a later resume does not close the screen a second
            // time.
            paying.value = false
            onClose()
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

// Dismisses the e-Transfer details and leaves the give screen.
private fun dismissTransfer(onClose: () -> Unit, transfer: MutableState<TransferInfo?>) {
    transfer.value = null
    onClose()
}

// Marks a card payment as in progress and opens the payment page for the chosen amount and fund.
private fun payByCard(
    context: Context,
    giveUrl: String,
    cents: Int?,
    paying: MutableState<Boolean>,
    fundId: MutableState<String>,
) {
    // The flag must be set before the page opens, because the close happens on the next resume
    // only while it is true.
    paying.value = true
    openPayment(context, paymentUrl(giveUrl, cents, fundId.value))
}

// Starts an e-Transfer request unless the amount is invalid or one is already being sent.
private fun submitTransfer(
    amountOk: Boolean,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    payError: MutableState<String?>,
    slug: String,
    church: Church,
    cents: Int?,
    fundId: MutableState<String>,
    transfer: MutableState<TransferInfo?>,
) {
    if (amountOk && !sending.value) {
        payError.value = null
        // The flag is set before launching, so a second tap that arrives before the coroutine runs
        // is refused by the check above.
        sending.value = true
        scope.launch {
            try {
                transfer.value = requestETransfer(slug, church, cents, fundId.value)
            } catch (e: Exception) {
                // A null message leaves no error shown.
                payError.value = e.message
            } finally {
                // Reset on success or failure, so another attempt is allowed afterwards.
                sending.value = false
            }
        }
    }
}
