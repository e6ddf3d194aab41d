/*
 * Holds a church page's text, meeting details, social links and contact info as one serializable
 * value.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any field is absent.
 */
@Serializable
data class ChurchPage(
    val tagline: String = "",
    val about: String = "",
    val meetingTimes: String = "",
    val address: String = "",
    val website: String? = null,
    val facebook: String? = null,
    val instagram: String? = null,
    val youtube: String? = null,
    val contactEmail: String? = null,
    val contactPhone: String? = null,
    val photoUrl: String? = null,
)
