package ca.elrilia.stub

/**
 * The stand-in server's paths for giving by card and by Interac e-Transfer, and the hosted payment page (issue 4).
 * The payment page is an outside service: this plain stand-in only shows what it was given.
 */
object GiveArea : Area() {
    init {
        on("POST", "api/g/([^/]+)/etransfer") { c ->
            val r = PlacesArea.bySlug(c.groups[0])
            if (r["etransfer"] != true) throw Refused(400, "This place doesn't take e-Transfers.")
            val cents = c.i("amountCents")
            if (cents !in 200..2_500_000) throw Refused(400, "Enter an amount between $2 and $25,000.")
            mapOf("email" to r["etransferEmail"], "reference" to Stub.id("ET-"), "totalCents" to cents)
        }
        // The hosted payment page: amount in dollars ("20.00") and the fund id, as the app sends them.
        on("GET", "g/([^/]+)") { c ->
            val r = PlacesArea.bySlug(c.groups[0])
            val fund = (r["funds"] as List<*>).map { it as Map<*, *> }.firstOrNull { it["id"] == c.query["fund"] }
            val html = "<html><body><h1>Payment page (stand-in)</h1><p>${r["name"]}</p>" +
                "<p>Amount: ${c.query["amount"]} ${r["currency"].toString().uppercase()}</p><p>Fund: ${fund?.get("name")}</p></body></html>"
            Reply(200, html.toByteArray(), "text/html")
        }
    }
}
