package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Where a church's service times came from, and when that source was last checked.
 */
@Serializable
data class TimesSource(val url: String, val checkedAt: String)
