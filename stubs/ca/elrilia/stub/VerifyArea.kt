package ca.elrilia.stub

/** The stand-in server's paths for checking a scanned giving code (api/verify-code) (issue 5). */
object VerifyArea : Area() {
    init {
        on("POST", "api/verify-code") { c ->
            val link = c.s("code").trim()
            val id = Regex("https://giving\\.example/[cs]/([^/]+)/.*").matchEntire(link)?.groupValues?.get(1)
            val code = Stub.find("codes", "id", id)?.takeIf { it["active"] == true }
            val w = CodesArea.window()
            when {
                code == null -> mapOf("genuine" to false, "reason" to "forged_or_revoked")
                // A screen code's link holds for its own 30-second window and the one before.
                code["kind"] == "screen" && link != CodesArea.screenUrl(code, w) && link != CodesArea.screenUrl(code, w - 1) ->
                    mapOf("genuine" to false, "reason" to "expired")
                code["kind"] != "screen" && link != code["url"] -> mapOf("genuine" to false, "reason" to "forged_or_revoked")
                else -> {
                    val church = Stub.find("churches", "id", code["church"])!!
                    val giveUrl = "https://giving.example/g/${church["slug"]}"
                    if (church["givingOpen"] != true) mapOf("genuine" to false, "reason" to "church_not_open")
                    else mapOf("genuine" to true, "church" to church + ("giveUrl" to giveUrl), "word" to code["word"], "label" to code["label"], "giveUrl" to giveUrl)
                }
            }
        }
    }
}
