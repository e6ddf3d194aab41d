package ca.elrilia.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO

/**
 * The stand-in server's paths for WhatsApp, played plainly (WhatsApp itself is an outside service) (issue 16).
 * Each host (a church for an admin token, else the signed-in person) links one account (waLinks);
 * a linked account sees the groups in waChats; what it "sends" is kept in waSent. The phone's side
 * is played by [pair] (the code typed into WhatsApp) and [vote] (a member answering a poll).
 */
object WhatsAppArea : Area() {
    private val planKeys = listOf("chatId", "template", "leadMinutes", "poll", "pollOptions", "mode", "paused", "wholeSeries")

    private fun owner(c: Call): String =
        Stub.table("staff").firstOrNull { c.token != null && (it["tokens"] as? List<*>)?.contains(c.token) == true }
            ?.let { "church:${it["church"]}" } ?: "person:${Stub.who(c, "people")["id"]}"

    private fun link(c: Call): Rec = owner(c).let { o ->
        Stub.find("waLinks", "owner", o) ?: mutableMapOf<String, Any?>("owner" to o, "status" to "STOPPED").also { Stub.table("waLinks") += it }
    }

    private fun status(l: Rec) = mapOf("available" to true, "status" to l["status"], "phone" to l["phone"])

    private fun groups(l: Rec) = mapOf("groups" to if (l["status"] != "WORKING") emptyList() else Stub.table("waChats").map {
        mapOf("chatId" to it["chatId"], "name" to it["name"], "selected" to ((l["selected"] as? List<*>)?.contains(it["chatId"]) == true))
    })

    /** The caller's own event, else 404. */
    private fun event(c: Call, id: String): Rec =
        Stub.find("events", "id", id)?.takeIf { it["owner"] == owner(c) } ?: throw Refused(404, "No such event.")

    /** [t] with the event's words filled in: its time as read in the event's zone, and {group} the plan's chosen group. */
    private fun fill(t: String, e: Rec, p: Rec?): String {
        val at = (e["startsAt"] as? String)?.let { Instant.parse(it).atZone(ZoneId.of("${e["timeZone"] ?: "UTC"}")) }
        fun at(pattern: String) = at?.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)) ?: ""
        return t.replace("{title}", "${e["title"]}").replace("{name}", "${e["title"]}").replace("{when}", at("EEE, MMM d, h:mm a"))
            .replace("{date}", at("MMMM d")).replace("{day}", at("EEEE")).replace("{trainers}", "${e["hostName"] ?: ""}")
            .replace("{group}", "${Stub.find("waChats", "chatId", p?.get("chatId"))?.get("name") ?: ""}")
            .replace("{place}", "${e["venueName"] ?: ""}").replace("{link}", "${e["url"] ?: ""}")
    }

    /** A picture standing for the QR code: squares drawn from the session's reference (no real QR encoding). */
    private fun png(ref: String): String {
        val img = BufferedImage(168, 168, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 21) for (y in 0 until 21) {
            val on = (ref.hashCode() shr ((x * 21 + y) % 31) and 1) == 1 || x < 7 && y < 7
            for (i in 0 until 8) for (j in 0 until 8) img.setRGB(x * 8 + i, y * 8 + j, if (on) 0 else 0xFFFFFF)
        }
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun contacts(e: Rec) = mapOf(
        "inGroup" to (e["groupId"] != null),
        "contacts" to Stub.table("waContacts").filter { it["event"] == e["id"] }.map { it + ("link" to "https://wa.me/" + "${it["phone"]}".filter(Char::isDigit)) },
    )

    /** WhatsApp takes the pairing code typed on the phone: that account is now linked. */
    fun pair(code: String) = synchronized(Stub) {
        val l = Stub.find("waLinks", "code", code) ?: error("No pairing code $code")
        l["status"] = "WORKING"; l["phone"] = l["pairPhone"]; l["code"] = null
    }

    /** A member of the group answers the event's poll, replacing an earlier answer. */
    @Suppress("UNCHECKED_CAST")
    fun vote(event: String, voter: String, option: String) = synchronized(Stub) {
        (Stub.find("waPlans", "event", event)!!["votes"] as MutableMap<String, Any?>)[voter] = option
    }

    init {
        on("GET", "api/whatsapp/link") { c -> status(link(c)) }
        on("POST", "api/whatsapp/link") { c ->
            link(c).also { if (it["status"] != "WORKING") { it["status"] = "SCAN_QR_CODE"; it["ref"] = Stub.id("wa") } }.let(::status)
        }
        on("GET", "api/whatsapp/link/qr") { c ->
            val l = link(c)
            if (l["status"] != "SCAN_QR_CODE") throw Refused(409, "There's no code to scan now.")
            mapOf("qr" to png("${l["ref"]}"))
        }
        on("POST", "api/whatsapp/link/code") { c ->
            val l = link(c)
            if (c.s("phone").count(Char::isDigit) < 8) throw Refused(400, "Type the number with its country code.")
            if (l["status"] == "WORKING") throw Refused(409, "WhatsApp is already linked.")
            l["status"] = "SCAN_QR_CODE"; l["pairPhone"] = c.s("phone")
            l["code"] = "WAPC-" + Stub.id("").padStart(4, '0')
            mapOf("code" to l["code"])
        }
        on("POST", "api/whatsapp/link/disconnect") { c ->
            link(c).apply { put("status", "STOPPED"); put("phone", null); put("code", null); put("selected", emptyList<String>()) }.let(::status)
        }
        on("GET", "api/whatsapp/link/groups") { c -> groups(link(c)) }
        on("POST", "api/whatsapp/link/groups") { c ->
            val l = link(c)
            if (l["status"] != "WORKING") throw Refused(409, "Link WhatsApp first.")
            l["selected"] = (c.body["chatIds"] as? List<*>).orEmpty().filter { id -> Stub.find("waChats", "chatId", id) != null }
            groups(l)
        }
        on("GET", "api/whatsapp/link/group-link") { c ->
            val g = Stub.find("waChats", "chatId", c.query["chatId"])?.takeIf { link(c)["status"] == "WORKING" }
                ?: throw Refused(404, "No such group.")
            // The stub builds the invite link from the chat id's part before "@", unlike WhatsApp,
            // whose group invite links carry a separate invite code rather than the group's id.
            mapOf("url" to "https://chat.whatsapp.com/" + "${g["chatId"]}".substringBefore("@"))
        }
        on("GET", "api/whatsapp/events/([^/]+)") { c ->
            val e = event(c, c.groups[0])
            val p = Stub.find("waPlans", "event", e["id"])
            val template = p?.get("template") as? String ?: "{title} is on {when} at {place}. Sign up: {link}"
            val votes = (p?.get("votes") as? Map<*, *>).orEmpty()
            mapOf(
                "title" to e["title"], "timesStated" to (e["startsAt"] != null), "isSeries" to false,
                "groups" to groups(link(c))["groups"]!!.filter { it["selected"] == true },
                "defaults" to mapOf("template" to template, "pollOptions" to listOf("Coming", "Not this time"), "leadMinutes" to 1440),
                "plan" to p?.filterKeys { it in planKeys },
                "state" to mapOf("messageSent" to (p?.get("messageSent") == true), "pollSent" to (p?.get("pollSent") == true)),
                "preview" to fill(template, e, p),
                "tally" to if (p?.get("pollSent") != true) null else mapOf(
                    "voters" to votes.size,
                    "options" to (p["pollOptions"] as List<*>).map { o -> mapOf("name" to o, "count" to votes.values.count { it == o }) },
                ),
            )
        }
        on("PUT", "api/whatsapp/events/([^/]+)") { c ->
            val e = event(c, c.groups[0])
            if (c.s("chatId").isEmpty()) throw Refused(400, "Pick a group.")
            val p = Stub.find("waPlans", "event", e["id"])
                ?: mutableMapOf<String, Any?>("event" to e["id"], "votes" to mutableMapOf<String, Any?>()).also { Stub.table("waPlans") += it }
            planKeys.forEach { p[it] = c.body[it] }
            p.filterKeys { it in planKeys }
        }
        on("POST", "api/whatsapp/events/([^/]+)") { c ->
            val e = event(c, c.groups[0])
            val p = Stub.find("waPlans", "event", e["id"]) ?: throw Refused(409, "Save the plan first.")
            val poll = c.s("action") == "new-poll"
            if (poll && p["poll"] != true) throw Refused(409, "This plan has no poll.")
            if (poll) { p["pollSent"] = true; p["votes"] = mutableMapOf<String, Any?>() } else p["messageSent"] = true
            Stub.table("waSent") += mutableMapOf("chatId" to p["chatId"], "event" to e["id"], "poll" to poll,
                "text" to if (poll) "${e["title"]}: are you coming? ${(p["pollOptions"] as List<*>).map { fill("$it", e, p) }}" else fill("${p["template"]}", e, p))
            mapOf("ok" to true)
        }
        on("GET", "api/me/events/([^/]+)/whatsapp") { c -> contacts(event(c, c.groups[0])) }
        on("POST", "api/me/events/([^/]+)/whatsapp") { c ->
            val e = event(c, c.groups[0])
            if (c.s("name").isBlank() || c.s("phone").count(Char::isDigit) < 7) throw Refused(400, "Give a name and a full number.")
            Stub.table("waContacts") += mutableMapOf("id" to Stub.id("wc"), "event" to e["id"], "name" to c.s("name"),
                "phone" to c.s("phone"), "shared" to (c.body["shareWithGroup"] == true && e["groupId"] != null))
            contacts(e)
        }
        on("DELETE", "api/me/events/([^/]+)/whatsapp") { c ->
            val e = event(c, c.groups[0])
            if (!Stub.table("waContacts").removeIf { it["event"] == e["id"] && it["id"] == c.query["contactId"] }) throw Refused(404, "No such contact.")
            contacts(e)
        }
    }
}
