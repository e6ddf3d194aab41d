/*
 * Keeps a list of saved churches that Compose can observe, plus one reminder per church, in a
 * private SharedPreferences file. Churches are matched by slug, so each slug appears at most once.
 * Every change to the list is written back as one JSON string. Setting or removing a reminder also
 * reschedules its alarms through Reminders.
 */
package ca.elrilia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString

/** Locally saved churches, persisted as one JSON blob in SharedPreferences. */
class ChurchStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("elrilia", Context.MODE_PRIVATE)
    val churches = mutableStateListOf<Church>()

    init {
        // If the stored JSON cannot be decoded, the error is dropped and the list starts empty.
        prefs.getString("churches", null)?.let { raw ->
            runCatching { jsonConfig.decodeFromString(ListSerializer(Church.serializer()), raw) }.getOrNull()
                ?.let { churches.addAll(it) }
        }
    }

    fun isSaved(church: Church): Boolean = churches.any { it.slug == church.slug }

    fun save(church: Church) {
        val i = churches.indexOfFirst { it.slug == church.slug }
        // Replaces the church in place when its slug exists, otherwise appends it.
        if (i >= 0) churches[i] = church else churches.add(church)
        persist()
    }

    fun remove(church: Church) {
        churches.removeAll { it.slug == church.slug }
        persist()
        prefs.edit().remove("reminder-${church.slug}").apply()
        Reminders.schedule(appContext, church, Reminder()) // clear any scheduled alarms
    }

    /**
     * Returns a default Reminder when none is stored or the stored JSON cannot be decoded.
     */
    fun reminder(church: Church): Reminder =
        prefs.getString("reminder-${church.slug}", null)
            ?.let { runCatching { jsonConfig.decodeFromString<Reminder>(it) }.getOrNull() }
            ?: Reminder()

    fun setReminder(church: Church, r: Reminder) {
        prefs.edit().putString("reminder-${church.slug}", jsonConfig.encodeToString(Reminder.serializer(), r)).apply()
        Reminders.schedule(appContext, church, r)
    }

    /** Re-fetch each saved church and update any that changed. */
    suspend fun refresh() {
        // Walks a copy because entries are replaced during the loop; a null fetch leaves that
        // church unchanged.
        churches.toList().forEach { church ->
            Api.church(church.slug)?.let { fresh ->
                val i = churches.indexOfFirst { it.slug == church.slug }
                if (i >= 0 && churches[i] != fresh) churches[i] = fresh
            }
        }
        persist()
    }

    private fun persist() {
        prefs.edit()
            .putString("churches", jsonConfig.encodeToString(ListSerializer(Church.serializer()), churches.toList()))
            .apply()
    }
}
