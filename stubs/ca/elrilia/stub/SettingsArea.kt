/*
 * Handles a signed-in staff member's settings for the church linked to them: password change, team
 * and invites, about page draft and photo, and weekly and dated service entries. A password change
 * needs the current password and at least 12 characters, empties the tokens list and replies with
 * Stub.newToken. Invites, role changes and removals need the owner role, the last owner cannot
 * leave, and page and schedule edits refuse the member role. Rows are changed or removed only when
 * their church matches the caller's. The about reply shows a stored draft if there is one, else
 * the live page fields with blanks for missing ones. The photo is kept as Base64 in the record,
 * and its version goes up on each upload, so the photo URL changes.
 */
package ca.elrilia.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64

/** The stand-in server's paths for the admin app's settings: password, team, about page, service times (issue 14). */
object SettingsArea : Area() {
    private val pageFields = listOf("tagline", "about", "meetingTimes", "address", "website", "facebook", "instagram", "youtube", "contactEmail", "contactPhone")

    private fun church(me: Rec) = Stub.find("churches", "id", me["church"])!!

    private fun owner(c: Call) = Stub.who(c, "staff").also { if (it["role"] != "owner") throw Refused(403, "Only an owner can change the team.") }

    private fun editor(c: Call) = Stub.who(c, "staff").also { if (it["role"] == "member") throw Refused(403, "Ask an admin to make this change.") }

    private fun member(c: Call, me: Rec) =
        Stub.find("staff", "id", c.groups[0])?.takeIf { it["church"] == me["church"] } ?: throw Refused(404, "No such team member.")

    private fun team(me: Rec) = mapOf(
        "me" to me["id"],
        "isOwner" to (me["role"] == "owner"),
        "members" to Stub.table("staff").filter { it["church"] == me["church"] },
        "invites" to Stub.table("invites").filter { it["church"] == me["church"] },
    )

    /** The about page: the draft if there is one, else the live page; the photo is served under photos/. */
    private fun about(me: Rec): Map<String, Any?> {
        val ch = church(me)
        val page = ch["page"] as? Map<*, *>
        val live = mapOf("name" to ch["name"]) + pageFields.associateWith { page?.get(it) ?: "" }
        return mapOf(
            "values" to (ch["draft"] ?: live),
            "state" to (ch["pageState"] ?: if (page != null) "approved" else "draft"),
            "photo" to ch["photo"]?.let { "https://givingbox.example/photos/${ch["id"]}?v=${ch["photoVersion"]}" },
            "liveUrl" to page?.let { "https://giving.example/g/${ch["slug"]}" },
            "canSubmit" to (me["role"] != "member"),
        )
    }

    private fun schedule(me: Rec): Map<String, Any?> {
        val ch = church(me)
        return mapOf(
            "worship" to (ch["kind"] == null || ch["kind"] in listOf("church", "gurdwara", "mosque", "temple", "synagogue")),
            "canEdit" to (me["role"] != "member"),
            "weekly" to Stub.table("serviceTimes").filter { it["church"] == ch["id"] }.sortedBy { "${it["weekday"]} ${it["time"]}" },
            "dates" to Stub.table("serviceDates").filter { it["church"] == ch["id"] }.sortedBy { "${it["date"]} ${it["time"]}" },
        )
    }

    init {
        on("POST", "api/church/password") { c ->
            val me = Stub.who(c, "staff")
            if (me["password"] != c.s("current")) throw Refused(403, "Your current password isn't right.")
            if (c.s("password").length < 12) throw Refused(400, "Use at least 12 characters.")
            me["password"] = c.s("password")
            // Every other device is signed out.
            me["tokens"] = mutableListOf<Any?>()
            mapOf("token" to Stub.newToken(me))
        }

        on("GET", "api/church/team") { c -> team(Stub.who(c, "staff")) }
        on("POST", "api/church/team/invites") { c ->
            val me = owner(c)
            val email = c.s("email").trim().lowercase()
            if (!email.contains("@")) throw Refused(400, "Enter an email address.")
            if (c.s("role") !in listOf("admin", "member")) throw Refused(400, "Choose admin or member.")
            if (Stub.table("staff").any { it["email"] == email }) throw Refused(409, "$email is already on a team.")
            Stub.table("invites") += mutableMapOf(
                "id" to Stub.id("inv"), "church" to me["church"], "email" to email, "role" to c.s("role"),
                "expiresAt" to Instant.now().plus(14, ChronoUnit.DAYS).toString(),
            )
            Stub.mail(email, "Join ${church(me)["name"]} on Elrilia", "${me["name"]} invited you to help run ${church(me)["name"]} as ${c.s("role")}.")
            mapOf("sent" to 1)
        }
        on("POST", "api/church/team/([^/]+)/role") { c ->
            val me = owner(c)
            if (c.s("role") !in listOf("owner", "admin", "member")) throw Refused(400, "No such role.")
            member(c, me)["role"] = c.s("role")
            null
        }
        on("DELETE", "api/church/team/([^/]+)") { c ->
            val me = owner(c)
            val m = member(c, me)
            if (m === me) throw Refused(400, "Use Leave to leave the team.")
            Stub.table("staff").remove(m)
            null
        }
        on("POST", "api/church/team/leave") { c ->
            val me = Stub.who(c, "staff")
            val owners = Stub.table("staff").count { it["church"] == me["church"] && it["role"] == "owner" }
            if (me["role"] == "owner" && owners == 1) throw Refused(400, "Make someone else an owner before you leave.")
            Stub.table("staff").remove(me)
            null
        }

        on("GET", "api/church/about-page") { c -> about(Stub.who(c, "staff")) }
        on("PUT", "api/church/about-page") { c ->
            val me = editor(c)
            church(me)["draft"] = (listOf("name") + pageFields).associateWith { c.s(it) }
            church(me)["pageState"] = "draft"
            about(me)
        }
        on("POST", "api/church/about-page/submit") { c ->
            val me = editor(c)
            church(me)["pageState"] = "pending"
            about(me)
        }
        on("PUT", "api/church/about-page/photo") { c ->
            val me = editor(c)
            if (c.raw.isEmpty()) throw Refused(400, "Choose a photo.")
            val ch = church(me)
            ch["photo"] = Base64.getEncoder().encodeToString(c.raw)
            ch["photoVersion"] = ((ch["photoVersion"] as? Int) ?: 0) + 1
            about(me)
        }
        on("DELETE", "api/church/about-page/photo") { c ->
            val me = editor(c)
            church(me).remove("photo")
            about(me)
        }
        on("GET", "photos/([^/]+)") { c ->
            val photo = Stub.find("churches", "id", c.groups[0])?.get("photo") as? String ?: throw Refused(404, "No photo.")
            Reply(200, Base64.getDecoder().decode(photo), "image/jpeg")
        }

        on("GET", "api/church/schedule") { c -> schedule(Stub.who(c, "staff")) }
        on("POST", "api/church/schedule/weekly") { c ->
            val me = editor(c)
            if (c.i("weekday") !in 0..6 || !c.s("time").matches(Regex("\\d\\d:\\d\\d")) || c.s("label").isBlank()) {
                throw Refused(400, "Give a day, a time and a name.")
            }
            Stub.table("serviceTimes") += mutableMapOf(
                "id" to Stub.id("st"), "church" to me["church"], "weekday" to c.i("weekday"), "time" to c.s("time"),
                "label" to c.s("label"), "language" to c.s("language"), "note" to c.s("note"),
            )
            null
        }
        on("DELETE", "api/church/schedule/weekly/([^/]+)") { c ->
            val me = editor(c)
            if (!Stub.table("serviceTimes").removeIf { it["id"] == c.groups[0] && it["church"] == me["church"] }) throw Refused(404, "No such time.")
            null
        }
        on("POST", "api/church/schedule/dates") { c ->
            val me = editor(c)
            val cancels = c.body["cancels"] as? String
            if (runCatching { java.time.LocalDate.parse(c.s("date")) }.isFailure) throw Refused(400, "Choose a date.")
            if (cancels == null && c.s("label").isBlank()) throw Refused(400, "Give it a name.")
            if (cancels != null && Stub.table("serviceTimes").none { it["id"] == cancels && it["church"] == me["church"] }) {
                throw Refused(400, "Choose the regular time that won't happen.")
            }
            Stub.table("serviceDates") += mutableMapOf(
                "id" to Stub.id("sd"), "church" to me["church"], "date" to c.s("date"), "time" to c.body["time"],
                "label" to c.s("label"), "note" to c.s("note"), "cancels" to cancels,
            )
            null
        }
        on("DELETE", "api/church/schedule/dates/([^/]+)") { c ->
            val me = editor(c)
            if (!Stub.table("serviceDates").removeIf { it["id"] == c.groups[0] && it["church"] == me["church"] }) throw Refused(404, "No such date.")
            null
        }
    }
}
