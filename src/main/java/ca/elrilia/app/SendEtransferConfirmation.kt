/*
 * Reports whether an e-Transfer was received, sending its id and the arrival date held in state.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate

suspend fun ChurchApi.sendEtransferConfirmation(et: Summary.Etransfer, received: Boolean, arrived: MutableState<LocalDate>): String? =
    confirmEtransfer(et.id, received, arrived.value)
