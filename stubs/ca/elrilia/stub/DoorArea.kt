package ca.elrilia.stub

import java.time.Instant

/**
 * The stand-in server's paths for the door: check-in, walk-ins, door helpers (issue 9).
 * Door helpers are this area's own table "helpers": id, event, email.
 */
object DoorArea : Area() {
    private fun helpers(ev: Rec) = mapOf("helpers" to Stub.table("helpers").filter { it["event"] == ev["id"] })

    /** The events the signed-in person helps at, as DoorEvents. */
    private fun door(me: Rec) = mapOf("events" to Stub.table("helpers").filter { it["email"] == me["email"] }.mapNotNull { h ->
        Stub.find("events", "id", h["event"])?.let { mapOf("id" to it["id"], "title" to it["title"], "startsAt" to it["startsAt"], "hostName" to it["hostName"]) }
    })

    init {
        for (who in listOf("me", "church")) {
            // The ticket's event must be one the caller hosts or, for a person, helps at.
            on("POST", "api/$who/checkin") { c ->
                val owner = HostArea.owner(c)
                val email = if (who == "me") Stub.who(c, "people")["email"] else null
                val reg = Stub.table("registrations").firstOrNull { it["code"].toString().equals(c.s("code").trim(), true) && it["status"] == "confirmed" }
                val ev = reg?.let { Stub.find("events", "id", it["event"]) }?.takeIf { e ->
                    e["owner"] == owner || Stub.table("helpers").any { it["event"] == e["id"] && it["email"] == email }
                }
                when {
                    reg == null || ev == null -> mapOf("ok" to false, "reason" to "not_found")
                    reg["checkedInAt"] != null -> mapOf("ok" to false, "reason" to "already", "name" to reg["name"],
                        "quantity" to reg["quantity"], "event" to ev["title"], "at" to reg["checkedInAt"])
                    else -> {
                        reg["checkedInAt"] = Instant.now().toString()
                        mapOf("ok" to true, "name" to reg["name"], "quantity" to reg["quantity"], "event" to ev["title"])
                    }
                }
            }
            on("POST", "api/$who/events/([^/]+)/walk-in") { c ->
                val ev = HostArea.hosted(c)
                val quantity = c.i("quantity").coerceAtLeast(1)
                val coming = Stub.table("registrations").filter { it["event"] == ev["id"] && it["status"] == "confirmed" }
                    .sumOf { (it["quantity"] as? Number)?.toInt() ?: 0 }
                Stub.table("registrations") += mutableMapOf("id" to Stub.id("r"), "event" to ev["id"], "email" to "", "name" to c.s("name"),
                    "quantity" to quantity, "status" to "confirmed", "code" to Stub.id("W"), "amountCents" to 0, "paid" to false,
                    "checkedInAt" to Instant.now().toString(), "walkIn" to true)
                val capacity = (ev["capacity"] as? Number)?.toInt()
                mapOf("name" to c.s("name"), "quantity" to quantity, "overCapacity" to (capacity != null && coming + quantity > capacity))
            }
            on("POST", "api/$who/events/([^/]+)/walk-in/([^/]+)/remove") { c ->
                val ev = HostArea.hosted(c)
                if (!Stub.table("registrations").removeIf { it["id"] == c.groups[1] && it["event"] == ev["id"] && it["walkIn"] == true })
                    throw Refused(404, "No such walk-in.")
                mapOf("ok" to true)
            }
            on("GET", "api/$who/events/([^/]+)/helpers") { c -> helpers(HostArea.hosted(c)) }
            on("POST", "api/$who/events/([^/]+)/helpers") { c ->
                val ev = HostArea.hosted(c)
                val email = c.s("email").trim().lowercase()
                if (!email.contains("@")) throw Refused(400, "Enter their email.")
                if (Stub.table("helpers").none { it["event"] == ev["id"] && it["email"] == email }) {
                    Stub.table("helpers") += mutableMapOf("id" to Stub.id("h"), "event" to ev["id"], "email" to email)
                    Stub.mail(email, "Help at the door: ${ev["title"]}", "${ev["hostName"]} asked you to check tickets. Open Hosting, then Helping at the door.")
                }
                helpers(ev)
            }
            on("DELETE", "api/$who/events/([^/]+)/helpers/([^/]+)") { c ->
                val ev = HostArea.hosted(c)
                Stub.table("helpers").removeIf { it["id"] == c.groups[1] && it["event"] == ev["id"] }
                helpers(ev)
            }
        }
        on("GET", "api/me/door") { c -> door(Stub.who(c, "people")) }
        on("DELETE", "api/me/door/([^/]+)") { c ->
            val me = Stub.who(c, "people")
            Stub.table("helpers").removeIf { it["event"] == c.groups[0] && it["email"] == me["email"] }
            door(me)
        }
    }
}
