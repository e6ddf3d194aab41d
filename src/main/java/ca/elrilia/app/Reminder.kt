package ca.elrilia.app

import java.util.Calendar
import kotlinx.serialization.Serializable

/** A weekly reminder at a given weekday and time of day. */
@Serializable
data class Reminder(
    val enabled: Boolean = false,
    val weekday: Int = Calendar.SUNDAY,
    val hour: Int = 9,
    val minute: Int = 0,
)
