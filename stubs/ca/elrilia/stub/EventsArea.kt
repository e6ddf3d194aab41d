/*
 * Registers handlers that work from in-memory tables of events, event places, registrations and
 * reports. The listing matches a place in the eventPlaces table by the first comma-separated part
 * of the near label, then keeps upcoming published public events within 100 km of it, soonest
 * first. sent recomputes each event's coming count, seats left, collected cents and distance from
 * the registrations table on every call, so replies follow each added or cancelled registration. A
 * registration is confirmed while seats allow, or waitlisted when both the body and the event ask
 * for it. Cancelling one mails the first untold waitlisted registration once a seat is left.
 */
package ca.elrilia.stub

import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The stand-in server's paths for discovering events, an event's page, registration, tickets and reports (issue 7). */
object EventsArea : Area() {
    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        return 2 * 6371 * asin(sqrt(sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)))
    }

    /** People registered and confirmed for [e]. */
    fun coming(e: Rec) = Stub.table("registrations").filter { it["event"] == e["id"] && it["status"] == "confirmed" }.sumOf { it["quantity"] as Int }

    /** The event as sent: its row with the computed fields, and [from] (lat, lng) for the distance. */
    fun sent(e: Rec, from: Rec? = null): Map<String, Any?> = e + mapOf(
        "coming" to coming(e),
        "seatsLeft" to (e["capacity"] as? Int)?.let { maxOf(0, it - coming(e)) },
        "collectedCents" to Stub.table("registrations").filter { it["event"] == e["id"] && it["paid"] == true }.sumOf { it["amountCents"] as? Int ?: 0 },
        "host" to mapOf("name" to e["hostName"]),
        "url" to "https://giving-api.example/e/${e["id"]}",
        "distanceKm" to if (from != null && e["lat"] != null) km(from.d("lat"), from.d("lng"), e.d("lat"), e.d("lng")) else null,
    )

    private fun Rec.d(k: String) = (this[k] as Number).toDouble()

    /** Published public events still to come, soonest first. */
    private fun upcoming() = Stub.table("events")
        .filter { it["status"] == "published" && it["visibility"] == "public" && Instant.parse(it["startsAt"] as String).isAfter(Instant.now()) }
        .sortedBy { it["startsAt"] as String }

    /** The seeded place a label ("Ottawa, Ontario, Canada") starts with. */
    private fun place(label: String?) = Stub.table("eventPlaces").firstOrNull { (it["name"] as String).equals(label?.substringBefore(",")?.trim(), true) }

    private fun event(id: String) = Stub.find("events", "id", id) ?: throw Refused(404, "This event isn't available.")

    init {
        on("GET", "api/events") { c ->
            val p = place(c.query["near"]) ?: return@on mapOf("events" to emptyList<Any>(), "cityNotFound" to true)
            val near = upcoming().map { sent(it, p) }.filter { (it["distanceKm"] as? Double ?: Double.MAX_VALUE) <= 100 }
            mapOf("events" to near, "place" to mapOf("name" to p["name"]))
        }
        on("GET", "api/events/aerodrome/([^/]+)") { c ->
            mapOf("events" to upcoming().filter { it["aerodrome"] == c.groups[0] }.map { sent(it, place(c.query["near"])) })
        }
        on("GET", "api/events/link") { c ->
            val id = Regex("^/e/([^/]+)/?$").find(c.query["path"] ?: "")?.groupValues?.get(1) ?: throw Refused(404, "No such link.")
            sent(event(id).takeIf { it["status"] == "published" } ?: throw Refused(404, "This event isn't available."))
        }
        on("GET", "api/events/([^/]+)/register") { c ->
            val e = sent(event(c.groups[0]))
            mapOf(
                "pricing" to e["pricing"], "priceCents" to e["priceCents"], "currency" to e["currency"], "maxQuantity" to 10,
                "seatsLeft" to e["seatsLeft"], "groups" to (e["groups"] ?: emptyList<Any>()), "rules" to (e["rules"] ?: mapOf<String, Any>()),
                "payMethods" to (e["payMethods"] ?: listOf("card")), "etransferEmail" to e["etransferEmail"],
                "question" to e["question"], "questionRequired" to (e["questionRequired"] == true),
                "rsvp" to (e["pricing"] == "free"), "closed" to (e["closed"] == true || e["status"] != "published"), "waitlist" to (e["waitlist"] == true),
            )
        }
        on("POST", "api/events/([^/]+)/register") { c ->
            val e = event(c.groups[0])
            if (e["closed"] == true || e["status"] != "published") throw Refused(409, "Registration is closed.")
            if (c.s("email").isBlank() || c.s("name").isBlank()) throw Refused(400, "Enter your name and email.")
            if (e["questionRequired"] == true && c.s("answer").isBlank()) throw Refused(400, "Please answer the host's question.")
            val quantity = c.i("quantity")
            if (quantity !in 1..10) throw Refused(400, "Choose 1 to 10 people.")
            val seats = sent(e)["seatsLeft"] as Int?
            val status = when {
                seats == null || seats >= quantity -> "confirmed"
                c.body["waitlist"] == true && e["waitlist"] == true -> "waitlist"
                else -> throw Refused(409, if (seats == 0) "This event is full." else "Only $seats seats are left.")
            }
            @Suppress("UNCHECKED_CAST")
            val groups = c.body["groups"] as? Map<String, Any?> ?: emptyMap()
            val byGroup = (e["groups"] as? List<Map<String, Any?>>).orEmpty().sumOf { g -> ((groups[g["id"]] as? Number)?.toInt() ?: 0) * (g["priceCents"] as? Int ?: 0) }
            val amount = when {
                e["pricing"] == "free" -> 0
                byGroup > 0 -> byGroup
                else -> ((c.body["amountCents"] as? Number)?.toInt() ?: e["priceCents"] as Int) * quantity
            }
            val r = mutableMapOf<String, Any?>(
                "id" to Stub.id("r"), "event" to e["id"], "email" to c.s("email").lowercase(), "name" to c.s("name"), "quantity" to quantity,
                "status" to status, "code" to (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(""),
                "amountCents" to amount, "paid" to false, "groups" to groups, "answer" to c.s("answer"), "payMethod" to c.s("payMethod"),
            )
            Stub.table("registrations") += r
            mapOf(
                "registrationId" to r["id"], "ticketUrl" to "https://giving-api.example/t/${r["code"]}",
                "payUrl" to if (amount > 0 && status == "confirmed") "https://giving.example/pay/${r["id"]}" else null,
            )
        }
        on("POST", "api/events/([^/]+)/report") { c ->
            Stub.table("reports") += mutableMapOf("id" to Stub.id("rp"), "event" to event(c.groups[0])["id"], "reason" to c.s("reason"), "at" to Instant.now().toString())
            null
        }
        on("GET", "api/me/tickets") { c ->
            val email = Stub.who(c, "people")["email"] as String
            mapOf("tickets" to Stub.table("registrations").filter { it["email"] == email && it["status"] == "confirmed" }.mapNotNull { r ->
                Stub.find("events", "id", r["event"])?.let { mapOf("id" to r["id"], "quantity" to r["quantity"], "ticketUrl" to "https://giving-api.example/t/${r["code"]}", "checkedInAt" to r["checkedInAt"], "event" to sent(it)) }
            })
        }
        on("POST", "api/me/tickets/([^/]+)/cancel") { c ->
            val email = Stub.who(c, "people")["email"]
            val r = Stub.find("registrations", "id", c.groups[0])?.takeIf { it["email"] == email } ?: throw Refused(404, "No such ticket.")
            if (r["paid"] == true || r["checkedInAt"] != null) throw Refused(409, "This ticket can't be cancelled here.")
            r["status"] = "cancelled"
            // A seat that opens goes to the first person waiting who hasn't been told yet, by one mail.
            val e = event(r["event"].toString())
            val next = Stub.table("registrations").firstOrNull { it["event"] == e["id"] && it["status"] == "waitlist" && it["told"] == null }
            if (next != null && (sent(e)["seatsLeft"] as? Int ?: 0) > 0) {
                next["told"] = true
                Stub.mail(next["email"].toString(), "A spot opened: ${e["title"]}", "A spot opened at ${e["title"]}. Register here: ${sent(e)["url"]}")
            }
            null
        }
    }
}
