/*
 * Keeps groups, their members, join requests, invitations and polls as mutable maps in the stub
 * tables; list() creates the members, requests and invited lists on first access. Each group route
 * loads the caller and their membership through mine(), which refuses by role: manage lets any
 * role but member through, and own lets only the owner through. Joining by code adds a person
 * whose email was invited as a member straight away, and otherwise files at most one request per
 * person. When the owner leaves, ownership passes to the first admin or else the first remaining
 * member, and a group left empty is removed. Household answers store counts by label for the
 * caller and fold them into one registration per event and email.
 */
package ca.elrilia.stub

/** The stand-in server's paths for groups, polls and a household's answer (issue 15). */
object GroupsArea : Area() {
    /** Group records: id, name, description, status, code, members [{person, role, hideTags}], requests [{id, person}], invited [email]. */
    private fun groups() = Stub.table("groups")

    @Suppress("UNCHECKED_CAST")
    private fun list(r: Rec, key: String) = r.getOrPut(key) { mutableListOf<Any?>() } as MutableList<Any?>

    @Suppress("UNCHECKED_CAST")
    private fun members(g: Rec) = list(g, "members") as MutableList<Rec>

    @Suppress("UNCHECKED_CAST")
    private fun requests(g: Rec) = list(g, "requests") as MutableList<Rec>

    private fun person(id: Any?) = Stub.find("people", "id", id)

    private fun newCode() = java.util.UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(6).uppercase()

    /** The group and the caller's membership in it; 404 / 403 otherwise. */
    private fun mine(c: Call, manage: Boolean = false, own: Boolean = false): Triple<Rec, Rec, Rec> {
        val me = Stub.who(c, "people")
        val g = Stub.find("groups", "id", c.groups[0]) ?: throw Refused(404, "That group is gone.")
        val m = members(g).firstOrNull { it["person"] == me["id"] } ?: throw Refused(403, "You're not in this group.")
        if (own && m["role"] != "owner") throw Refused(403, "Only the owner can do that.")
        if (manage && m["role"] == "member") throw Refused(403, "Only the group's admins can do that.")
        return Triple(me, g, m)
    }

    private fun live(g: Rec) = (g["status"] ?: "approved") == "approved"

    private fun tags(p: Rec?): List<String> = listOfNotNull(
        "Admin".takeIf { Stub.find("staff", "email", p?.get("email")) != null },
        "Active on Elrilia".takeIf { Stub.table("events").any { it["owner"] == "person:${p?.get("id")}" } },
    )

    private fun detail(g: Rec, me: Rec, m: Rec): Map<String, Any?> {
        val manages = m["role"] != "member"
        return mapOf(
            "id" to g["id"], "name" to g["name"], "description" to (g["description"] ?: ""), "role" to m["role"],
            "status" to g["status"], "reviewNote" to g["reviewNote"], "code" to g["code"],
            "joinUrl" to "https://giving-api.example/join/${g["code"]}",
            "members" to members(g).map { x ->
                val p = person(x["person"])
                mapOf(
                    "id" to x["person"], "name" to p?.get("name"), "role" to x["role"], "you" to (x["person"] == me["id"]),
                    "tags" to if (x["hideTags"] == true) emptyList() else tags(p),
                )
            },
            "events" to Stub.table("events").filter { it["groupId"] == g["id"] && (manages || it["status"] == "published") },
            "requests" to if (manages) requests(g).map { r -> person(r["person"]).let { mapOf("id" to r["id"], "name" to it?.get("name"), "email" to it?.get("email")) } } else null,
            "invited" to if (manages) list(g, "invited") else null,
            "hideTags" to (m["hideTags"] == true),
        )
    }

    private fun poll(p: Rec, me: Rec, g: Rec): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST") val votes = p["votes"] as Map<String, Any?>
        val options = list(p, "options").map { it as Rec }
        return mapOf(
            "id" to p["id"], "question" to p["question"], "closed" to (p["closed"] == true), "total" to votes.size,
            "myOptionId" to votes[me["id"].toString()],
            "options" to options.map { o -> mapOf("id" to o["id"], "label" to o["label"], "votes" to votes.values.count { it == o["id"] }) },
            "shareText" to "${g["name"]}: ${p["question"]}\n" + options.joinToString("") { "- ${it["label"]}\n" } +
                "Vote in Elrilia: https://giving-api.example/join/${g["code"]}",
        )
    }

    private fun polls(me: Rec, g: Rec) = mapOf("polls" to Stub.table("polls").filter { it["group"] == g["id"] }.map { poll(it, me, g) })

    init {
        on("GET", "api/me/groups") { c ->
            val me = Stub.who(c, "people")
            mapOf(
                "groups" to groups().mapNotNull { g ->
                    members(g).firstOrNull { it["person"] == me["id"] }?.let { m ->
                        mapOf("id" to g["id"], "name" to g["name"], "description" to (g["description"] ?: ""), "role" to m["role"],
                            "members" to members(g).size, "status" to g["status"])
                    }
                },
                "requests" to groups().filter { g -> requests(g).any { it["person"] == me["id"] } }.map { mapOf("id" to it["id"], "name" to it["name"]) },
            )
        }
        on("POST", "api/me/groups") { c ->
            val me = Stub.who(c, "people")
            if (c.s("name").isBlank()) throw Refused(400, "Give the group a name.")
            val g: Rec = mutableMapOf(
                "id" to Stub.id("grp"), "name" to c.s("name"), "description" to c.s("description"), "status" to "approved",
                "code" to newCode(), "members" to mutableListOf<Any?>(mutableMapOf<String, Any?>("person" to me["id"], "role" to "owner")),
            )
            groups() += g
            mapOf("id" to g["id"])
        }
        on("POST", "api/me/groups/join") { c ->
            val me = Stub.who(c, "people")
            val g = groups().firstOrNull { live(it) && it["code"].toString().equals(c.s("code").trim(), true) }
                ?: throw Refused(404, "No group has that code.")
            val status = when {
                members(g).any { it["person"] == me["id"] } -> "member"
                list(g, "invited").remove(me["email"]) -> { members(g) += mutableMapOf<String, Any?>("person" to me["id"], "role" to "member"); "member" }
                else -> {
                    if (requests(g).none { it["person"] == me["id"] }) requests(g) += mutableMapOf<String, Any?>("id" to Stub.id("req"), "person" to me["id"])
                    "requested"
                }
            }
            mapOf("id" to g["id"], "name" to g["name"], "status" to status)
        }
        on("GET", "api/me/groups/([^/]+)") { c -> mine(c).let { (me, g, m) -> detail(g, me, m) } }
        on("POST", "api/me/groups/([^/]+)/invite") { c ->
            val (_, g, _) = mine(c, manage = true)
            if (!live(g)) throw Refused(409, "You can invite people once the group is approved.")
            @Suppress("UNCHECKED_CAST") val emails = (c.body["emails"] as? List<Any?>).orEmpty().map { it.toString().trim().lowercase() }.distinct()
            val sent = emails.filter { e -> members(g).none { person(it["person"])?.get("email") == e } }
            sent.forEach { e ->
                if (e !in list(g, "invited")) list(g, "invited") += e
                Stub.mail(e, "Join ${g["name"]} on Elrilia", "You're invited to ${g["name"]}. Sign in to Elrilia with this email and enter the code ${g["code"]}.")
            }
            mapOf("sent" to sent.size)
        }
        on("POST", "api/me/groups/([^/]+)/requests/([^/]+)") { c ->
            val (_, g, _) = mine(c, manage = true)
            val r = requests(g).firstOrNull { it["id"] == c.groups[1] } ?: throw Refused(404, "That request is gone.")
            requests(g).remove(r)
            if (c.body["approve"] == true) {
                members(g) += mutableMapOf<String, Any?>("person" to r["person"], "role" to "member")
                person(r["person"])?.let { Stub.mail(it["email"].toString(), "You're in ${g["name"]}", "You can now see the group's events and polls in Elrilia.") }
            }
            null
        }
        on("POST", "api/me/groups/([^/]+)/code") { c -> mine(c, manage = true).second["code"] = newCode(); null }
        on("POST", "api/me/groups/([^/]+)/leave") { c ->
            val (_, g, m) = mine(c)
            members(g).remove(m)
            if (members(g).isEmpty()) groups().remove(g)
            else if (m["role"] == "owner") (members(g).firstOrNull { it["role"] == "admin" } ?: members(g)[0])["role"] = "owner"
            null
        }
        on("POST", "api/me/groups/([^/]+)/delete") { c ->
            val (me, g, _) = mine(c, own = true)
            members(g).filter { it["person"] != me["id"] }.mapNotNull { person(it["person"]) }.forEach {
                Stub.mail(it["email"].toString(), "${g["name"]} was deleted", c.s("reason"))
            }
            groups().remove(g)
            Stub.table("polls").removeAll { it["group"] == g["id"] }
            null
        }
        on("POST", "api/me/groups/([^/]+)/owner") { c ->
            val (_, g, m) = mine(c, own = true)
            val heir = members(g).firstOrNull { it["person"] == c.s("memberId") && it !== m } ?: throw Refused(404, "That member left.")
            heir["role"] = "owner"
            m["role"] = "admin"
            null
        }
        on("POST", "api/me/groups/([^/]+)/members/([^/]+)") { c ->
            val (_, g, _) = mine(c, own = true)
            val x = members(g).firstOrNull { it["person"] == c.groups[1] && it["role"] != "owner" } ?: throw Refused(404, "That member left.")
            if (c.s("role") !in listOf("admin", "member")) throw Refused(400, "No such role.")
            x["role"] = c.s("role")
            null
        }
        on("DELETE", "api/me/groups/([^/]+)/members/([^/]+)") { c ->
            val (_, g, m) = mine(c, manage = true)
            val x = members(g).firstOrNull { it["person"] == c.groups[1] } ?: throw Refused(404, "That member left.")
            if (x["role"] == "owner" || (m["role"] != "owner" && x["role"] != "member")) throw Refused(403, "Only the owner can remove an admin.")
            members(g).remove(x)
            null
        }
        on("POST", "api/me/groups/([^/]+)/hide-tags") { c -> mine(c).third["hideTags"] = c.body["hidden"] == true; null }
        on("GET", "api/me/groups/([^/]+)/polls") { c -> mine(c).let { (me, g, _) -> polls(me, g) } }
        on("POST", "api/me/groups/([^/]+)/polls") { c ->
            val (me, g, _) = mine(c, manage = true)
            @Suppress("UNCHECKED_CAST") val options = (c.body["options"] as? List<Any?>).orEmpty().map { it.toString().trim() }.filter { it.isNotEmpty() }
            if (c.s("question").trim().length < 3 || options.size < 2) throw Refused(400, "A poll needs a question and two choices.")
            Stub.table("polls") += mutableMapOf(
                "id" to Stub.id("poll"), "group" to g["id"], "question" to c.s("question").trim(), "closed" to false,
                "options" to options.mapIndexed { i, o -> mutableMapOf<String, Any?>("id" to "o$i", "label" to o) }.toMutableList(),
                "votes" to mutableMapOf<String, Any?>(),
            )
            polls(me, g)
        }
        on("POST", "api/me/groups/([^/]+)/polls/([^/]+)/(vote|close)") { c ->
            val (me, g, m) = mine(c)
            val p = Stub.table("polls").firstOrNull { it["id"] == c.groups[1] && it["group"] == g["id"] } ?: throw Refused(404, "That poll is gone.")
            if (c.groups[2] == "close") {
                if (m["role"] == "member") throw Refused(403, "Only the group's admins can do that.")
                p["closed"] = true
            } else {
                if (p["closed"] == true) throw Refused(409, "This poll is closed.")
                if (list(p, "options").none { (it as Rec)["id"] == c.s("optionId") }) throw Refused(400, "No such choice.")
                @Suppress("UNCHECKED_CAST") (p["votes"] as Rec)[me["id"].toString()] = c.s("optionId")
            }
            polls(me, g)
        }
        on("GET", "api/me/events/([^/]+)/household-rsvp") { c ->
            val (me, e) = household(c)
            @Suppress("UNCHECKED_CAST") val saved = Stub.find("households", "person", me["id"])?.get("counts") as? Map<String, Any?>
            mapOf("groups" to ageGroups(e).map { a -> mapOf("id" to a["id"], "label" to a["label"], "count" to ((saved?.get(a["label"]) as? Number)?.toInt() ?: 0)) })
        }
        on("POST", "api/me/events/([^/]+)/household-rsvp") { c ->
            val (me, e) = household(c)
            if (c.s("response") !in listOf("yes", "maybe", "no")) throw Refused(400, "Answer yes, maybe or no.")
            val counts = ageGroups(e).associate { a -> a["id"].toString() to ((c.body["counts"] as? Map<*, *>)?.get(a["id"]) as? Number ?: 0).toInt().coerceIn(0, 20) }
            val saved = Stub.find("households", "person", me["id"]) ?: mutableMapOf<String, Any?>("person" to me["id"]).also { Stub.table("households") += it }
            saved["counts"] = ageGroups(e).associate { it["label"].toString() to counts[it["id"].toString()] }
            val reg = Stub.table("registrations").firstOrNull { it["event"] == e["id"] && it["email"] == me["email"] }
                ?: mutableMapOf<String, Any?>("id" to Stub.id("reg"), "event" to e["id"], "email" to me["email"], "code" to Stub.id("T"), "amountCents" to 0, "paid" to false)
                    .also { Stub.table("registrations") += it }
            reg += mapOf(
                "name" to me["name"], "quantity" to counts.values.sum(), "groups" to counts, "response" to c.s("response"),
                "status" to if (c.s("response") == "yes" && counts.values.sum() > 0) "confirmed" else "cancelled",
            )
            mapOf("ok" to true)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun ageGroups(e: Rec) = (e["groups"] as? List<Rec>).orEmpty()

    /** The caller and a group event they may answer for as a member of its group. */
    private fun household(c: Call): Pair<Rec, Rec> {
        val me = Stub.who(c, "people")
        val e = Stub.find("events", "id", c.groups[0]) ?: throw Refused(404, "That event is gone.")
        val g = Stub.find("groups", "id", e["groupId"])
        if (g == null || members(g).none { it["person"] == me["id"] }) throw Refused(403, "Only members of the event's group can answer for a family.")
        return me to e
    }
}
