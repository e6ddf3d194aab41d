/*
 * Schedules one weekly reminder alarm per church and posts the notification it leads to. schedule
 * gets the next time from nextFire and arms a one-shot broadcast to ReminderReceiver, which calls
 * notify and then schedule again. Every PendingIntent for a church uses the slug's hash as its
 * request code, so rescheduling replaces the earlier alarm and cancelling finds it.
 */
package ca.elrilia.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.util.Calendar

object Reminders {
    private const val CHANNEL = "reminders"

    /** Next occurrence of the reminder's weekday+time, strictly in the future. */
    fun nextFire(r: Reminder, now: Calendar = Calendar.getInstance()): Long {
        // The clone leaves the caller's now unchanged; setting DAY_OF_WEEK stays in now's week, so
        // t may lie up to a week in the past.
        val t = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, r.weekday)
            set(Calendar.HOUR_OF_DAY, r.hour)
            set(Calendar.MINUTE, r.minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // A slot equal to now also moves on. For example, Wednesday 12:00 with a Wednesday 9:00
        // reminder gives next Wednesday at 9:00.
        if (!t.after(now)) t.add(Calendar.DAY_OF_YEAR, 7) // today's slot passed → next week
        return t.timeInMillis
    }

    private fun intent(ctx: Context, church: Church, flags: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, church.slug.hashCode(),
            Intent(ctx, ReminderReceiver::class.java)
                .putExtra("slug", church.slug)
                .putExtra("name", church.name),
            flags or PendingIntent.FLAG_IMMUTABLE)

    /** (Re)schedule; cancels the alarm entirely when disabled. */
    fun schedule(ctx: Context, church: Church, r: Reminder) {
        // Without an AlarmManager nothing is scheduled or cancelled.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        if (!r.enabled) {
            am.cancel(intent(ctx, church, PendingIntent.FLAG_UPDATE_CURRENT))
            return
        }
        // The alarm fires once, even when the device is idle; the receiver re-arms it each week.
        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, nextFire(r),
            intent(ctx, church, PendingIntent.FLAG_UPDATE_CURRENT))
    }

    fun notify(ctx: Context, slug: String, name: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Recreating an existing channel on each call keeps its settings.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Weekly reminder", NotificationManager.IMPORTANCE_DEFAULT))
        // A tap opens MainActivity with the church's slug, and the per-slug request code keeps
        // each church's intent separate.
        val open = PendingIntent.getActivity(
            ctx, slug.hashCode(),
            Intent(ctx, MainActivity::class.java).putExtra("giveSlug", slug),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(name)
            .setContentText("Can't make it in person today? You can still give from home.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The per-slug notification id makes a church's new reminder replace its old one.
        runCatching { nm.notify(slug.hashCode(), n) } // POST_NOTIFICATIONS may be denied
    }
}
