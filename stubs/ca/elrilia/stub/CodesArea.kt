package ca.elrilia.stub

import java.time.Instant

/** The stand-in server's paths for the admin app's QR codes and live screen codes (issue 13). */
object CodesArea : Area() {
    private val words = listOf("CEDAR", "LANTERN", "HARVEST", "MEADOW", "RIVER", "BELL", "OLIVE", "ANCHOR")

    /** A screen code's link changes every 30 seconds; this is the link of window [w]. */
    fun screenUrl(code: Rec, w: Long) =
        "https://giving.example/s/${code["id"]}/" + Integer.toHexString("${code["displayKey"]}:$w".hashCode())

    fun window() = System.currentTimeMillis() / 30_000

    /** A code as the admin app reads it. */
    private fun out(code: Rec) = code + mapOf(
        "printUrl" to (if (code["kind"] == "screen") null else code["url"]),
        "displayUrl" to (if (code["kind"] == "screen") "https://giving.example/display/${code["id"]}?k=${code["displayKey"]}" else null),
    )

    init {
        on("GET", "api/church/codes") { c ->
            val me = Stub.who(c, "staff")
            mapOf("codes" to Stub.table("codes").filter { it["church"] == me["church"] && it["active"] == true }.map(::out))
        }
        on("POST", "api/church/codes") { c ->
            val me = Stub.who(c, "staff")
            val kind = c.s("kind")
            if (kind.isEmpty() || c.s("label").isBlank()) throw Refused(400, "A code needs a kind and a label.")
            // A new printed code switches off the church's earlier printed ones.
            if (kind != "screen") Stub.table("codes").filter { it["church"] == me["church"] && it["kind"] == kind }.forEach { it["active"] = false }
            val id = Stub.id("q")
            val code: Rec = mutableMapOf(
                "id" to id, "church" to me["church"], "kind" to kind, "label" to c.s("label"),
                "word" to words[(Stub.table("codes").size + id.hashCode()).mod(words.size)],
                "createdAt" to Instant.now().toString(), "active" to true,
                "displayKey" to (if (kind == "screen") java.util.UUID.randomUUID().toString().take(12) else null),
                "url" to "https://giving.example/c/$id/" + java.util.UUID.randomUUID().toString().take(8),
            )
            Stub.table("codes") += code
            mapOf("id" to id)
        }
        on("POST", "api/church/codes/([^/]+)/revoke") { c ->
            val me = Stub.who(c, "staff")
            val code = Stub.find("codes", "id", c.groups[0])?.takeIf { it["church"] == me["church"] } ?: throw Refused(404, "No such code.")
            code["active"] = false
            null
        }
        on("GET", "api/display/([^/]+)") { c ->
            val code = Stub.find("codes", "id", c.groups[0])
            if (code == null || code["active"] != true || code["kind"] != "screen" || code["displayKey"] != c.query["k"]) {
                throw Refused(403, "This screen code was switched off.")
            }
            code["url"] = screenUrl(code, window())
            mapOf("url" to code["url"], "nextInMs" to (30_000 - System.currentTimeMillis() % 30_000).toInt())
        }
    }
}
