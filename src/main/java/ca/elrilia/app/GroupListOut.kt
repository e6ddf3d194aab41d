/*
 * Serializable output pairing group summaries with optional request references.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing groups field becomes an empty list and a missing requests field becomes
 * null.
 */
@Serializable
@SerialName("ca.elrilia.app.groupList.Out")
class GroupListOut(
    val groups: List<GroupSummary> = emptyList(),
    val requests: List<GroupRef>? = null,
)
