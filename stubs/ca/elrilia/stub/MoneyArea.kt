/*
 * Serves one money report and its actions under both api/me and api/church for the event that
 * HostArea.hosted returns. money recomputes everything on each call from the event's confirmed
 * registrations and its payments, expenses and settlements rows. A guest's due is a head-weighted
 * share of the bills they are among when pricing is split and bills exist, nothing when free, and
 * otherwise heads times the member or regular price. When split, the guests' balances plus a host
 * entry holding their negated sum are paired greedily, biggest debtor with biggest creditor. For
 * example, balances 300 and -100 give a host entry of -200, so the guest pays the host 200 and the
 * other guest 100. act makes one change and returns a freshly computed report. refundGuest,
 * sendTransfers and settleTransfer read the report as it stood before the change, so transfer ids
 * must match that report.
 */
package ca.elrilia.stub

/**
 * The stand-in server's paths for an event's money (issue 10), for a personal host (api/me) and a
 * church (api/church): every total, balance, transfer and settlement is worked out from the
 * event's registrations and this area's own tables:
 * payments (event, registration, amountCents, method, direction "in" | "refund"),
 * expenses (event, title, amountCents, paidBy: a registration id or null for the host, parties: "all" or registration ids),
 * settlements (event, from, to, amountCents, method). Also the host's reminder to those who haven't answered (issue 9's nudge).
 */
object MoneyArea : Area() {
    init {
        for (who in listOf("me", "church")) {
            on("GET", "api/$who/events/([^/]+)/money") { c -> money(HostArea.hosted(c)) }
            on("POST", "api/$who/events/([^/]+)/money") { c -> act(c, HostArea.hosted(c)) }
        }
    }

    private fun cents(v: Any?) = (v as? Number)?.toInt() ?: 0

    private fun text(c: Int) = "$%d.%02d".format(c / 100, c % 100)

    /** The money report: each confirmed guest's due, paid and balance, the bills, and who pays whom. */
    private fun money(ev: Rec): Map<String, Any?> {
        val id = ev["id"]
        val split = ev["pricing"] == "split"
        val host = ev["hostName"]?.toString() ?: "Organizer"
        val regs = Stub.table("registrations").filter { it["event"] == id && it["status"] == "confirmed" }
        val bills = Stub.table("expenses").filter { it["event"] == id }
        val settled = Stub.table("settlements").filter { it["event"] == id }
        val memberPrice = ev["memberPriceCents"] as? Number
        fun heads(r: Rec) = cents(r["quantity"]).coerceAtLeast(1)
        fun among(b: Rec) = regs.filter { b["parties"] == "all" || (b["parties"] as? List<*>)?.contains(it["id"]) == true }
        fun name(regId: Any?) = regs.firstOrNull { it["id"] == regId }?.get("name") ?: host
        val byMethod = mutableMapOf("card" to 0, "etransfer" to 0, "cash" to 0, "other" to 0)
        var collected = 0
        var refunded = 0
        val guests = regs.map { r ->
            val pays = Stub.table("payments").filter { it["registration"] == r["id"] }
            val online = if (r["paid"] == true) cents(r["amountCents"]) else 0
            val inCash = pays.filter { it["direction"] == "in" }
            val out = pays.filter { it["direction"] == "refund" }.sumOf { cents(it["amountCents"]) }
            byMethod["card"] = byMethod["card"]!! + online
            inCash.forEach { p ->
                val m = when (p["method"]) { "bank_transfer", "etransfer" -> "etransfer"; "cash" -> "cash"; else -> "other" }
                byMethod[m] = byMethod[m]!! + cents(p["amountCents"])
            }
            val paid = online + inCash.sumOf { cents(it["amountCents"]) } - out
            collected += paid + out
            refunded += out
            val due = when {
                split && bills.isNotEmpty() -> bills.sumOf { b ->
                    val p = among(b)
                    if (r in p) cents(b["amountCents"]) * heads(r) / p.sumOf(::heads) else 0
                }
                ev["pricing"] == "free" -> 0
                else -> heads(r) * (if (r["member"] == true && memberPrice != null) memberPrice.toInt() else cents(ev["priceCents"]))
            }
            // What a guest fronted for a bill, and what moved between guests when a transfer was settled.
            val fronted = bills.filter { it["paidBy"] == r["id"] }.sumOf { cents(it["amountCents"]) }
            val moved = settled.sumOf { s -> (if (s["from"] == r["id"]) cents(s["amountCents"]) else 0) - (if (s["to"] == r["id"]) cents(s["amountCents"]) else 0) }
            mapOf(
                "id" to r["id"], "name" to r["name"], "email" to r["email"], "quantity" to heads(r),
                "response" to (r["response"] ?: "yes"), "payMethod" to r["payMethod"], "member" to (r["member"] == true),
                "dueCents" to due, "paidCents" to paid, "balanceCents" to due - paid - fronted - moved,
                "cardPaidCents" to online - pays.filter { it["direction"] == "refund" && it["method"] == "card" }.sumOf { cents(it["amountCents"]) },
                "skewCents" to if (split) 0 else maxOf(0, due - cents(r["amountCents"])),
            )
        }
        val balances = guests.map { it["balanceCents"] as Int }
        // Who pays whom: the host stands as one more party, owed what the guests owe in all.
        val parties = guests.map { it["id"] to it["name"] } + (null to host)
        val left = (balances + -balances.sum()).toIntArray()
        val transfers = mutableListOf<Map<String, Any?>>()
        while (split) {
            val f = left.indices.maxBy { left[it] }
            val t = left.indices.minBy { left[it] }
            val amount = minOf(left[f], -left[t])
            if (amount <= 0) break
            left[f] -= amount
            left[t] += amount
            transfers += mapOf(
                "id" to "${parties[f].first ?: "host"}>${parties[t].first ?: "host"}", "from" to parties[f].first, "to" to parties[t].first,
                "fromName" to parties[f].second, "toName" to parties[t].second, "amountCents" to amount,
            )
        }
        // The totals are the host's own account: bills a guest fronted are settled between guests.
        val expenses = bills.filter { it["paidBy"] == null }.sumOf { cents(it["amountCents"]) }
        return mapOf(
            "currency" to (ev["currency"] ?: "cad"), "hostName" to host, "split" to split, "memberPricing" to (memberPrice != null),
            "etransferEmail" to ev["etransferEmail"], "collectedCents" to collected, "refundedCents" to refunded,
            "expensesCents" to expenses, "sponsorCents" to cents(ev["sponsorCents"]),
            "outstandingCents" to balances.filter { it > 0 }.sum(), "refundsDueCents" to if (split) 0 else -balances.filter { it < 0 }.sum(),
            "netCents" to collected - refunded - expenses + cents(ev["sponsorCents"]), "people" to guests.sumOf { it["quantity"] as Int },
            "inByMethod" to byMethod, "guests" to guests, "transfers" to transfers,
            "expenses" to bills.map { b ->
                mapOf(
                    "id" to b["id"], "title" to b["title"], "amountCents" to b["amountCents"], "paidBy" to b["paidBy"],
                    "paidByName" to name(b["paidBy"]), "splitAll" to (b["parties"] == "all"), "parties" to among(b).map { it["name"] },
                )
            },
            "etransfers" to guests.filter { it["payMethod"] == "etransfer" && (it["balanceCents"] as Int) > 0 }
                .map { mapOf("id" to it["id"], "fromName" to it["name"], "amountCents" to it["balanceCents"]) },
            "settlements" to settled.map { s ->
                mapOf("id" to s["id"], "fromName" to name(s["from"]), "toName" to name(s["to"]), "amountCents" to s["amountCents"], "method" to s["method"])
            },
        )
    }

    /** One action of the money screen; the reply is the new report, with n where the action counts something. */
    private fun act(c: Call, ev: Rec): Map<String, Any?> {
        val id = ev["id"]
        fun reg(regId: Any?) = Stub.table("registrations").firstOrNull { it["id"] == regId && it["event"] == id }
            ?: throw Refused(404, "That guest isn't registered for this event.")
        fun pay(regId: Any?, cents: Any?, method: Any?, direction: Any?) {
            Stub.table("payments") += mutableMapOf(
                "id" to Stub.id("pay"), "event" to id, "registration" to reg(regId)["id"],
                "amountCents" to cents, "method" to method, "direction" to direction,
            )
        }
        val report = money(ev)
        var n: Int? = null
        when (c.s("action")) {
            "recordPayment" -> (c.body["payment"] as Map<*, *>).let { pay(it["registrationId"], it["amountCents"], it["method"], it["direction"]) }
            "refundGuest" -> {
                @Suppress("UNCHECKED_CAST")
                val card = (report["guests"] as List<Map<String, Any?>>).firstOrNull { it["id"] == c.s("registrationId") }?.get("cardPaidCents") as? Int ?: 0
                if (card <= 0) throw Refused(400, "Nothing was paid by card to refund.")
                pay(c.s("registrationId"), card, "card", "refund")
            }
            "addExpense" -> (c.body["expense"] as Map<*, *>).let {
                Stub.table("expenses") += mutableMapOf(
                    "id" to Stub.id("exp"), "event" to id, "title" to it["title"], "amountCents" to it["amountCents"],
                    "paidBy" to it["paidBy"], "parties" to it["parties"],
                )
            }
            "deleteExpense" -> Stub.table("expenses").removeIf { it["event"] == id && it["id"] == c.s("expenseId") }
            "setMember" -> reg(c.s("registrationId"))["member"] = c.body["member"] == true
            "sendTransfers" -> {
                val ids = c.body["transfers"] as? List<*>
                @Suppress("UNCHECKED_CAST")
                val due = (report["transfers"] as List<Map<String, Any?>>).filter { it["from"] != null && (ids == null || it["id"] in ids) }
                due.groupBy { it["from"] }.forEach { (from, ts) ->
                    Stub.mail(reg(from)["email"].toString(), "What you owe for ${ev["title"]}",
                        ts.joinToString("\n") { "Pay ${it["toName"]} ${text(it["amountCents"] as Int)}." } +
                            "\nPay here: https://giving-api.example/e/$id?pay=$from")
                }
                n = due.map { it["from"] }.distinct().size
            }
            "settleTransfer" -> {
                @Suppress("UNCHECKED_CAST")
                val t = (report["transfers"] as List<Map<String, Any?>>).firstOrNull { it["id"] == c.s("transferId") }
                    ?: throw Refused(409, "That transfer has changed. Reopen the page.")
                Stub.table("settlements") += mutableMapOf(
                    "id" to Stub.id("set"), "event" to id, "from" to t["from"], "to" to t["to"],
                    "amountCents" to t["amountCents"], "method" to "marked",
                )
            }
            "undoSettlement" -> Stub.table("settlements").removeIf { it["event"] == id && it["id"] == c.s("settlementId") }
            "nudge" -> {
                // Those asked are the members of the event's group; whoever has no registration yet hasn't answered.
                val answered = Stub.table("registrations").filter { it["event"] == id }.map { it["email"].toString().lowercase() }
                val hostMail = Stub.find("people", "id", ev["owner"].toString().removePrefix("person:"))?.get("email")
                val asked = (Stub.find("groups", "id", ev["groupId"])?.get("members") as? List<*>).orEmpty().mapNotNull { m ->
                    Stub.find("people", "id", (m as Map<*, *>)["person"])?.get("email") as? String
                }
                val unanswered = asked.filter { it != hostMail && it.lowercase() !in answered }
                unanswered.forEach { Stub.mail(it, "Are you coming to ${ev["title"]}?", "Let ${ev["hostName"]} know: https://giving-api.example/e/$id") }
                n = unanswered.size
            }
            else -> throw Refused(400, "Unknown action.")
        }
        return mapOf("money" to money(ev), "n" to n)
    }
}
