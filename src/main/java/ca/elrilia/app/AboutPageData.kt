/*
 * Holds an about page's editable field values together with its review state, photo, live link and
 * submit flag, as a kotlinx-serializable model.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Keys missing from input decode to their defaults, "draft" or null.
 */
@Serializable
data class AboutPageData(
    val values: Values,
    val state: String = "draft",
    val reviewNote: String? = null,
    val photo: String? = null,
    val liveUrl: String? = null,
    val canSubmit: Boolean? = null,
) {
    /**
     * Every field defaults to an empty string, so Values() is a blank form.
     */
    @Serializable
    data class Values(
        val name: String = "",
        val tagline: String = "",
        val about: String = "",
        val meetingTimes: String = "",
        val address: String = "",
        val website: String = "",
        val facebook: String = "",
        val instagram: String = "",
        val youtube: String = "",
        val contactEmail: String = "",
        val contactPhone: String = "",
    )
}
