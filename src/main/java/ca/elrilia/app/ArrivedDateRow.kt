/*
 * Shows a labelled row with the arrival date, and tapping the date opens the platform date picker
 * seeded from the shared state. The chosen day is written back into that same state, so the
 * caller's state object is both the input and the output.
 */
package ca.elrilia.app

import android.app.DatePickerDialog
import android.content.Context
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
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun ColumnScope.ArrivedDateRow(ctx: Context, arrived: MutableState<LocalDate>) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("Date it arrived", style = sans(17), color = colors.ink)
        Text(
            arrived.value.format(dateFmt),
            modifier = Modifier
                .clickableNoRipple {
                    // DatePickerDialog months run 0 to 11 while LocalDate months run 1 to 12, so
                    // the seed subtracts one and the listener adds one back: March is seeded as
                    // month 2, and picking month 2 stores March.
                    val dlg = DatePickerDialog(
                        ctx,
                        { _, y, m, d -> arrived.value = LocalDate.of(y, m + 1, d) },
                        arrived.value.year, arrived.value.monthValue - 1, arrived.value.dayOfMonth,
                    )
                    // Pickable range: from the start of last year up to now.
                    dlg.datePicker.maxDate = System.currentTimeMillis()
                    // The lower bound is local midnight on January 1 of the previous year,
                    // converted to epoch milliseconds because the picker's limits are millisecond
                    // timestamps.
                    dlg.datePicker.minDate = LocalDate.of(LocalDate.now().year - 1, 1, 1)
                        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    dlg.show()
                }
                .padding(8.dp),
            style = sans(17, FontWeight.Bold), color = colors.brand,
        )
    }
}
