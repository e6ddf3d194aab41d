/*
 * Carries a serializable schedule: two flags, weekly service times and dated services.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class ScheduleData(
    val worship: Boolean = true,
    val canEdit: Boolean = false,
    val weekly: List<ServiceTime> = emptyList(),
    val dates: List<ServiceDate> = emptyList(),
)
