/*
 * Immutable age-group form state; key defaults to System.nanoTime() at construction, and serverId
 * is null unless given.
 */
package ca.elrilia.app

data class AgeGroupDraft(
    val key: Long = System.nanoTime(),
    val serverId: String? = null,
    val label: String = "",
    val percent: Int = 100,
    val priceCents: Int = 0,
)
