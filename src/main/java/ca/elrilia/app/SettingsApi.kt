package ca.elrilia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.serialization.json.jsonObject

// The admin app's settings requests: team, about page and service times.

/** The church's team: members, open invitations, and whether the caller owns it. */
suspend fun ChurchApi.team(): TeamData = get("api/church/team")

/** Invites [email] to the team with [role]; the server mails the invitation. */
suspend fun ChurchApi.invite(email: String, role: String): InviteOut =
    jsonConfig.decodeFromString(send("api/church/team/invites", "POST", obj("email" to email, "role" to role)))

suspend fun ChurchApi.setMemberRole(id: String, role: String) {
    send("api/church/team/$id/role", "POST", obj("role" to role))
}

/** Leave the team when [member] is me (which ends this session), else remove them. */
suspend fun leaveOrRemoveMember(member: TeamMember, data: TeamData, session: AdminSession) {
    if (member.id == data.me) {
        session.api.send("api/church/team/leave", "POST")
        session.signOut()
    } else {
        session.api.send("api/church/team/${member.id}", "DELETE")
    }
}

/** The about page as it stands: the draft's values, its review state and photo. */
suspend fun aboutPage(api: ChurchApi): AboutPageData = api.get("api/church/about-page")

suspend fun ChurchApi.saveAboutPage(values: AboutPageData.Values): AboutPageData =
    jsonConfig.decodeFromString(send("api/church/about-page", "PUT", jsonConfig.encodeToJsonElement(AboutPageData.Values.serializer(), values).jsonObject))

/** Sends the saved page to be checked before it goes live. */
suspend fun ChurchApi.submitAboutPage(): AboutPageData = jsonConfig.decodeFromString(send("api/church/about-page/submit", "POST"))

/** Sets the page's photo to [jpeg]; null removes it. */
suspend fun ChurchApi.setAboutPhoto(jpeg: ByteArray?): AboutPageData =
    jsonConfig.decodeFromString(sendBytes("api/church/about-page/photo", if (jpeg == null) "DELETE" else "PUT", jpeg, "image/jpeg"))


/** A picked photo as a JPEG at most 1600 pixels on its longer side; null when it isn't an image. */
fun shrinkPhoto(bytes: ByteArray): ByteArray? {
    val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val scale = minOf(1f, 1600f / maxOf(full.width, full.height))
    val small = Bitmap.createScaledBitmap(full, maxOf(1, (full.width * scale).toInt()), maxOf(1, (full.height * scale).toInt()), true)
    return ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

/** The weekly times and special dates. */
suspend fun schedule(api: ChurchApi): ScheduleData = api.get("api/church/schedule")

/** Adds a weekly time; [time] is "HH:MM" and [weekday] 0 for Sunday. */
suspend fun addService(api: ChurchApi, weekday: Int, time: String, label: String, language: String, note: String) {
    api.send("api/church/schedule/weekly", "POST", obj("weekday" to weekday, "time" to time, "label" to label, "language" to language, "note" to note))
}

suspend fun addService(api: ChurchApi, weekday: Int, hour: Int, minute: Int, label: String, language: String, note: String) =
    addService(api, weekday, "%02d:%02d".format(hour, minute), label, language, note)

suspend fun removeService(api: ChurchApi, id: String) {
    api.send("api/church/schedule/weekly/$id", "DELETE")
}

/** Adds a special date: an extra time ([time] "HH:MM"), or with [cancels] the weekly time it calls off. */
suspend fun addDate(api: ChurchApi, date: LocalDate, time: String?, label: String, note: String, cancels: String?) {
    api.send("api/church/schedule/dates", "POST", obj("date" to date.toString(), "time" to time, "label" to label, "note" to note, "cancels" to cancels))
}

suspend fun ChurchApi.removeDate(date: ServiceDate) {
    send("api/church/schedule/dates/${date.id}", "DELETE")
}
