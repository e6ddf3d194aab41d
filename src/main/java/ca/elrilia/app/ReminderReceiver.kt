package ca.elrilia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without the slug extra is ignored.
        val slug = intent.getStringExtra("slug") ?: return
        val store = ChurchStore(ctx)
        // A church removed since scheduling is skipped, so its alarm is not re-armed.
        val church = store.churches.firstOrNull { it.slug == slug } ?: return
        // Re-read at fire time: if it was turned off since scheduling, do nothing.
        val r = store.reminder(church)
        if (!r.enabled) return
        Reminders.notify(ctx, slug, church.name)
        Reminders.schedule(ctx, church, r) // re-arm for next week
    }
}
