/*
 * Reads and writes the user's chosen place kind, and whether they have been asked, in the private
 * "elrilia" shared preferences.
 */
package ca.elrilia.app

import android.content.Context

object PlacePreference {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("elrilia", Context.MODE_PRIVATE)

    fun choice(ctx: Context): String = prefs(ctx).getString("placeKind", "") ?: ""
    /**
     * An empty or unknown stored value matches no key and yields null.
     */
    fun kind(ctx: Context): PlaceKind? = PlaceKind.entries.firstOrNull { it.key == choice(ctx) }
    fun noun(ctx: Context): String = kind(ctx)?.noun ?: "place of worship"
    fun asked(ctx: Context): Boolean = prefs(ctx).getBoolean("askedPlaceKind", false)

    fun set(ctx: Context, value: String) {
        // Setting a value also marks the user as asked.
        prefs(ctx).edit().putString("placeKind", value).putBoolean("askedPlaceKind", true).apply()
    }

    fun markAsked(ctx: Context) {
        prefs(ctx).edit().putBoolean("askedPlaceKind", true).apply()
    }
}
