/*
 * Serves the same event routes under api/me and api/church. owner() tells a person's events from
 * an organization's by the path prefix, so each stored event carries a "person:" or "church:"
 * owner string. fill() copies the form's known fields onto the event and turns local start and end
 * times into UTC instants in the zone that was sent, defaulting to America/Toronto. out() adds
 * head counts and collected money from confirmed registrations. announce() mails group members
 * once, the first time an event is found published.
 */
package ca.elrilia.stub

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** The stand-in server's paths for hosting: a host's events, the event form, place search, church token, web link (issue 8). */
object HostArea : Area() {
    /** The places the search knows. */
    private val places = listOf(
        mapOf("placeId" to "pl1", "name" to "Trinity Community Hall", "address" to "30 King St W, Toronto, ON", "lat" to 43.6487, "lng" to -79.3817),
        mapOf("placeId" to "pl2", "name" to "Riverside Park Pavilion", "address" to "1 River Rd, Ottawa, ON", "lat" to 45.4215, "lng" to -75.6972),
        mapOf("placeId" to "pl3", "name" to "Trinity Bellwoods Park", "address" to "790 Queen St W, Toronto, ON", "lat" to 43.6471, "lng" to -79.4137),
    )

    /** Organizations keep their events in this zone. */
    private const val CHURCH_ZONE = "America/Toronto"

    /** "person:<id>" or "church:<id>": who the call hosts as, by its path. */
    fun owner(c: Call): String =
        if (c.path.startsWith("api/church/")) "church:" + Stub.who(c, "staff")["church"]
        else "person:" + Stub.who(c, "people")["id"]

    /** The event of the path's first capture, if the caller hosts it. */
    fun hosted(c: Call): Rec = Stub.table("events").firstOrNull { it["id"] == c.groups[0] && it["owner"] == owner(c) }
        ?: throw Refused(404, "That event isn't one you host.")

    private fun cents(v: Any?) = (v as? Number)?.toInt() ?: 0

    /** An event as sent, with its computed fields. */
    fun out(ev: Rec): Map<String, Any?> {
        val regs = Stub.table("registrations").filter { it["event"] == ev["id"] && it["status"] == "confirmed" }
        val coming = regs.sumOf { cents(it["quantity"]) }
        return ev + mapOf(
            "host" to mapOf("name" to ev["hostName"]),
            "coming" to coming,
            "seatsLeft" to (ev["capacity"] as? Number)?.let { (it.toInt() - coming).coerceAtLeast(0) },
            "collectedCents" to regs.filter { it["paid"] == true }.sumOf { cents(it["amountCents"]) },
        )
    }

    /** The form's fields onto [ev]: organizer times are local to the event's zone, an organization's are instants. */
    private fun fill(ev: Rec, c: Call) {
        val keys = listOf("title", "description", "venueName", "venueAddress", "lat", "lng", "placeId", "capacity", "pricing",
            "priceCents", "splitTotalCents", "visibility", "status", "hostName", "groupId", "payMethods", "etransferEmail",
            "question", "questionRequired", "waitlist")
        // An edit that sends no e-Transfer address keeps the saved one.
        keys.filter { it in c.body && (it != "etransferEmail" || c.body[it] != null) }.forEach { ev[it] = c.body[it] }
        if (c.s("title").isBlank()) throw Refused(400, "Give the event a name.")
        val zone = ZoneId.of(c.body["timeZone"]?.toString() ?: CHURCH_ZONE)
        ev["timeZone"] = zone.id
        fun instant(t: Any?) = t?.toString()?.let {
            if (it.endsWith("Z")) it else LocalDateTime.parse(it).atZone(zone).toInstant().toString()
        }
        ev["startsAt"] = instant(c.body["startsAt"])
        ev["endsAt"] = instant(c.body["endsAt"])
        if (c.path.startsWith("api/church/")) ev["pricing"] = if (cents(ev["priceCents"]) > 0) "ticket" else "free"
        ev["groups"] = (c.body["ageGroups"] as? List<*>).orEmpty().map { g ->
            (g as Rec).toMutableMap().also { if (it["id"] == null) it["id"] = Stub.id("ag") }
        }
    }

    /** The first time an event of a group goes live, each member but the host is mailed. */
    private fun announce(ev: Rec) {
        val g = Stub.find("groups", "id", ev["groupId"])
        if (ev["status"] != "published" || ev["announced"] == true || g == null) return
        ev["announced"] = true
        (g["members"] as List<*>).mapNotNull { Stub.find("people", "id", (it as Map<*, *>)["person"]) }.filter { "person:${it["id"]}" != ev["owner"] }
            .forEach { Stub.mail(it["email"].toString(), "New in ${g["name"]}: ${ev["title"]}", "${ev["hostName"]} posted ${ev["title"]}: ${ev["url"]}") }
    }

    init {
        for (who in listOf("me", "church")) {
            on("GET", "api/$who/events") { c ->
                val mine = owner(c)
                val events = Stub.table("events").filter { it["owner"] == mine }.sortedBy { it["startsAt"].toString() }.map(::out)
                if (who == "me") mapOf("events" to events, "canSell" to true)
                else mapOf("events" to events, "timeZone" to CHURCH_ZONE)
            }
            on("POST", "api/$who/events") { c ->
                val mine = owner(c)
                val id = Stub.id("e")
                val church = if (who == "church") Stub.find("churches", "id", mine.removePrefix("church:")) else null
                val hostName = if (who == "church") church?.get("name") else Stub.find("people", "id", mine.removePrefix("person:"))?.get("name")
                // An organization's events take its currency; a person's the default, "cad".
                val currency = if (who == "church") church?.get("currency") else "cad"
                val ev: Rec = mutableMapOf("id" to id, "owner" to mine, "hostName" to hostName, "url" to "https://giving-api.example/e/$id",
                    "whatsappUrl" to "https://wa.me/?text=https://giving-api.example/e/$id", "visibility" to "unlisted", "currency" to currency)
                fill(ev, c)
                if (ev["hostName"].toString().isBlank()) ev["hostName"] = hostName
                Stub.table("events") += ev
                announce(ev)
                out(ev)
            }
            on("PUT", "api/$who/events/([^/]+)") { c ->
                val ev = hosted(c)
                val was = ev["status"]
                fill(ev, c)
                if (was != "published") announce(ev)
                if (ev["status"] == "cancelled" && was != "cancelled") {
                    Stub.table("registrations").filter { it["event"] == ev["id"] && it["status"] != "cancelled" }.forEach {
                        Stub.mail(it["email"].toString(), "Cancelled: ${ev["title"]}", "${ev["hostName"]} cancelled ${ev["title"]}.")
                    }
                }
                out(ev)
            }
            on("DELETE", "api/$who/events/([^/]+)") { c ->
                val ev = hosted(c)
                val over = Instant.parse((ev["endsAt"] ?: ev["startsAt"]).toString()).isBefore(Instant.now())
                if (ev["status"] == "published" && !over) throw Refused(409, "Cancel the event before removing it.")
                Stub.table("events").remove(ev)
                Stub.table("registrations").removeIf { it["event"] == ev["id"] }
                mapOf("ok" to true)
            }
            on("GET", "api/$who/events/([^/]+)") { c ->
                val ev = hosted(c)
                val regs = Stub.table("registrations").filter { it["event"] == ev["id"] }
                mapOf(
                    "event" to out(ev),
                    // Each guest's amount is what they have paid: by card online, and what the host recorded.
                    "attendees" to regs.filter { it["status"] != "waitlist" }.map { r ->
                        r + ("amountCents" to (if (r["paid"] == true) cents(r["amountCents"]) else 0) + Stub.table("payments")
                            .filter { it["registration"] == r["id"] && it["direction"] == "in" }.sumOf { cents(it["amountCents"]) })
                    },
                    "waitlist" to regs.filter { it["status"] == "waitlist" },
                )
            }
        }
        on("GET", "api/place-search") { c ->
            val q = c.query["q"].orEmpty().lowercase()
            // A city label ("Ottawa, Ontario, Canada") finds the seeded city by its first part.
            val city = Stub.table("eventPlaces").filter { (it["name"] as String).equals(q.substringBefore(",").trim(), true) }
            mapOf("places" to places.filter { q.isNotBlank() && (it["name"] as String).lowercase().contains(q) } + city.map { it + ("address" to it["name"]) })
        }
        // The organizations where the person's email has a staff account.
        on("GET", "api/me/church-token") { c ->
            val me = Stub.who(c, "people")
            mapOf("churches" to Stub.table("staff").filter { it["email"] == me["email"] }.map { s ->
                mapOf("id" to s["church"], "name" to Stub.find("churches", "id", s["church"])?.get("name"), "role" to s["role"])
            })
        }
        on("POST", "api/me/church-token") { c ->
            val me = Stub.who(c, "people")
            val staff = Stub.table("staff").firstOrNull { it["email"] == me["email"] && it["church"] == c.s("churchId") }
                ?: throw Refused(403, "You aren't on that organization's team.")
            mapOf("token" to Stub.newToken(staff))
        }
        on("POST", "api/me/web-link") { c ->
            val me = Stub.who(c, "people")
            mapOf("url" to "https://giving.example/signin?once=${Stub.newToken(me)}&next=${c.s("next")}")
        }
    }
}
