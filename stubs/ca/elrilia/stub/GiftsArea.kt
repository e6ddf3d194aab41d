/*
 * Serves the staff gift endpoints from the in-memory gifts, churches and payouts tables. Lookups
 * through gifts() and gift() are limited to the signed-in staff member's church, and changes go
 * through editor(), which refuses the "member" role. issue() scans the gifts of all churches for
 * the highest number with the gift's year prefix and adds one, so R-2024-0007 is followed by
 * R-2024-0008. The mail and PDF paths reuse that number. A refund marks an issued receipt voided,
 * and the PDF route then prints VOID.
 */
package ca.elrilia.stub

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** The stand-in server's paths for the admin app's gifts, receipts, e-Transfers and payouts (issue 12). */
object GiftsArea : Area() {
    private fun church(staff: Rec): Rec = Stub.find("churches", "id", staff["church"])!!

    /** The signed-in staff member, refused unless their role may change gifts. */
    private fun editor(c: Call): Rec = Stub.who(c, "staff").also {
        if (it["role"] == "member") throw Refused(403, "Your role can only look at gifts.")
    }

    private fun gifts(staff: Rec) = Stub.table("gifts").filter { it["church"] == staff["church"] }

    private fun gift(staff: Rec, id: String): Rec = gifts(staff).firstOrNull { it["id"] == id } ?: throw Refused(404, "No such gift.")

    private fun day(g: Rec): LocalDate = Instant.parse(g["at"] as String).atZone(ZoneOffset.UTC).toLocalDate()

    private fun receipt(g: Rec, church: Rec): Map<String, Any?>? = g["receiptNumber"]?.let {
        mapOf(
            "number" to it, "kind" to (if (church["registeredCharity"] == true) "official" else "plain"),
            "voided" to (g["receiptVoided"] == true), "emailedAt" to g["receiptEmailedAt"],
            "pdfUrl" to "https://givingbox.example/receipts/$it.pdf",
        )
    }

    private fun line(g: Rec, church: Rec) = mapOf(
        "id" to g["id"], "at" to g["at"], "donor" to g["name"], "fund" to g["fund"], "amountCents" to g["amountCents"],
        "status" to g["status"], "method" to g["method"], "receipt" to receipt(g, church),
    )

    private fun detail(g: Rec, church: Rec) = line(g, church) + mapOf(
        "email" to g["email"], "currency" to g["currency"], "refund" to g["refund"],
        "canIssue" to (g["receiptNumber"] == null && g["status"] == "succeeded"),
        "needsAddress" to (church["registeredCharity"] == true), // an official receipt carries the donor's address
    )

    /** The next receipt number of the gift's year, R-<year>-0001 onwards. */
    private fun issue(g: Rec) {
        val prefix = "R-${day(g).year}-"
        val last = Stub.table("gifts").mapNotNull { (it["receiptNumber"] as? String)?.removePrefix(prefix)?.toIntOrNull() }.maxOrNull() ?: 0
        g["receiptNumber"] = prefix + "%04d".format(last + 1)
    }

    private fun mailReceipt(g: Rec, church: Rec, to: String) {
        Stub.mail(to, "Your receipt from ${church["name"]}", "Receipt ${g["receiptNumber"]}: https://givingbox.example/receipts/${g["receiptNumber"]}.pdf")
        g["receiptEmailedAt"] = Instant.now().toString()
    }

    private fun dollars(cents: Any?) = "$%d.%02d".format((cents as Int) / 100, cents % 100)

    init {
        on("GET", "api/church/summary") { c ->
            val staff = Stub.who(c, "staff")
            val church = church(staff)
            val all = gifts(staff).sortedByDescending { it["at"] as String }
            val today = LocalDate.now(ZoneOffset.UTC)
            val got = all.filter { it["status"] == "succeeded" }
            val week = got.filter { !day(it).isBefore(today.with(DayOfWeek.MONDAY)) }
            val year = got.filter { day(it).year == today.year }
            mapOf(
                "church" to mapOf(
                    "name" to church["name"], "slug" to church["slug"], "status" to (church["status"] ?: "live"),
                    "currency" to church["currency"], "brandColor" to church["brandColor"],
                    "stripeReady" to (church["givingOpen"] == true), "etransferReady" to church["etransfer"],
                ),
                "stats" to mapOf(
                    "weekCents" to week.sumOf { it["amountCents"] as Int }, "weekGifts" to week.size,
                    "yearCents" to year.sumOf { it["amountCents"] as Int }, "yearGifts" to year.size,
                    "giversThisMonth" to got.filter { !day(it).isBefore(today.withDayOfMonth(1)) }.map { it["email"] }.toSet().size,
                ),
                "gifts" to all.take(5).map { line(it, church) },
                "pendingPayout" to Stub.table("payouts").firstOrNull { it["church"] == church["id"] && it["status"] == "pending" },
                "me" to mapOf("id" to staff["id"], "name" to staff["name"], "role" to staff["role"]),
                "etransfers" to all.filter { it["method"] == "etransfer" && it["status"] == "pending" }.map {
                    mapOf(
                        "id" to it["id"], "sentAt" to it["at"], "donor" to it["name"], "fund" to it["fund"],
                        "amountCents" to it["amountCents"], "reference" to it["reference"],
                    )
                },
            )
        }
        // q matches the donor's name or email; from and to are days; 20 gifts a page from offset.
        on("GET", "api/church/gifts") { c ->
            val staff = Stub.who(c, "staff")
            val q = c.query["q"].orEmpty().lowercase()
            val from = c.query["from"]?.let(LocalDate::parse)
            val to = c.query["to"]?.let(LocalDate::parse)
            val hits = gifts(staff).filter { g ->
                (q.isEmpty() || listOf(g["name"], g["email"]).any { it.toString().lowercase().contains(q) }) &&
                    (from == null || !day(g).isBefore(from)) && (to == null || !day(g).isAfter(to)) &&
                    (c.query["status"] == null || g["status"] == c.query["status"])
            }.sortedByDescending { it["at"] as String }
            val offset = c.query["offset"]?.toIntOrNull() ?: 0
            mapOf(
                "gifts" to hits.drop(offset).take(20).map { line(it, church(staff)) }, "more" to (hits.size > offset + 20),
                "count" to hits.size, "totalCents" to hits.sumOf { it["amountCents"] as Int },
            )
        }
        on("GET", "api/church/gifts/([^/]+)") { c ->
            val staff = Stub.who(c, "staff")
            detail(gift(staff, c.groups[0]), church(staff))
        }
        on("POST", "api/church/gifts/([^/]+)/receipt") { c ->
            val staff = editor(c)
            val church = church(staff)
            val g = gift(staff, c.groups[0])
            if (g["receiptNumber"] != null || g["status"] != "succeeded") throw Refused(400, "This gift can't have a new receipt.")
            if (church["registeredCharity"] == true && listOf("street", "city", "postalCode").any { c.s(it).isBlank() }) {
                throw Refused(400, "A tax receipt needs the donor's address.")
            }
            g["name"] = c.s("name").trim()
            c.s("email").trim().takeIf { it.contains("@") }?.let { g["email"] = it }
            g["address"] = listOf("street", "city", "province", "postalCode").joinToString(", ") { c.s(it).trim() }
            issue(g)
            if (c.s("email").contains("@")) mailReceipt(g, church, c.s("email").trim())
            detail(g, church)
        }
        on("POST", "api/church/gifts/([^/]+)/receipt/send") { c ->
            val staff = editor(c)
            val g = gift(staff, c.groups[0])
            if (g["receiptNumber"] == null || g["receiptVoided"] == true) throw Refused(400, "This gift has no receipt to send.")
            val to = c.s("email").trim().ifEmpty { g["email"]?.toString().orEmpty() }
            if (!to.contains("@")) throw Refused(400, "There's no email to send it to.")
            mailReceipt(g, church(staff), to)
            detail(g, church(staff))
        }
        on("POST", "api/church/gifts/([^/]+)/refund") { c ->
            val staff = editor(c)
            val g = gift(staff, c.groups[0])
            if (g["status"] != "succeeded") throw Refused(400, "Only a received gift can be refunded.")
            g["status"] = "refunded"
            if (g["receiptNumber"] != null) g["receiptVoided"] = true
            g["refund"] = "Refunded on ${LocalDate.now(ZoneOffset.UTC)}"
            detail(g, church(staff))
        }
        // received "yes" makes the gift received on that day and issues its receipt; "no" marks it not received.
        on("POST", "api/church/etransfers/([^/]+)") { c ->
            val staff = editor(c)
            val g = gift(staff, c.groups[0])
            if (g["method"] != "etransfer" || g["status"] != "pending") throw Refused(400, "This e-Transfer was already answered.")
            if (c.s("received") != "yes") {
                g["status"] = "not_received"
                return@on mapOf("receipt" to null)
            }
            g["status"] = "succeeded"
            g["at"] = LocalDate.parse(c.s("receivedOn")).atStartOfDay(ZoneOffset.UTC).toInstant().toString()
            val church = church(staff)
            if (church["registeredCharity"] == true) {
                issue(g)
                g["email"]?.let { mailReceipt(g, church, it.toString()) }
            }
            mapOf("receipt" to g["receiptNumber"])
        }
        on("POST", "api/church/payout/([^/]+)/([^/]+)") { c ->
            val staff = editor(c)
            val p = Stub.table("payouts").firstOrNull { it["id"] == c.groups[0] && it["church"] == staff["church"] }
                ?: throw Refused(404, "No such payout.")
            p["status"] = mapOf("approve" to "approved", "cancel" to "cancelled")[c.groups[1]] ?: throw Refused(400, "Unknown action.")
            null
        }
        // A one-time link that signs the web admin in and opens next.
        on("POST", "api/church/web-link") { c ->
            Stub.who(c, "staff")
            mapOf("url" to "https://giving.example/admin/enter?key=${Stub.id("w")}&next=${c.s("next")}")
        }
        on("GET", "receipts/([^/]+)\\.pdf") { c ->
            val g = Stub.find("gifts", "receiptNumber", c.groups[0]) ?: throw Refused(404, "No such receipt.")
            val church = Stub.find("churches", "id", g["church"])!!
            Reply(
                200,
                pdf(
                    listOfNotNull(
                        "${church["name"]}", if (church["registeredCharity"] == true) "Official receipt for income tax purposes" else "Receipt",
                        "Receipt ${g["receiptNumber"]}", "Donor: ${g["name"]}", g["address"]?.let { "Address: $it" },
                        "Amount: ${dollars(g["amountCents"])} ${g["currency"].toString().uppercase()}", "Fund: ${g["fund"]}",
                        "Received: ${day(g)}", church["charityNumber"]?.let { "Charity number: $it" },
                        if (g["receiptVoided"] == true) "VOID" else null,
                    ),
                ),
                "application/pdf",
            )
        }
    }
}
