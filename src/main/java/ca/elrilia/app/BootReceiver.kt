package ca.elrilia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reschedules each church's reminder when the device has rebooted. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val store = ChurchStore(ctx)
        // Each stored church gets its own saved reminder; with no churches, nothing is scheduled.
        for (church in store.churches) Reminders.schedule(ctx, church, store.reminder(church))
    }
}
