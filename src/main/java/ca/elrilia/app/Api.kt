package ca.elrilia.app

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/** Client for the giving gateway's HTTP API. */
object Api {
    // Base address of the gateway; all request paths are resolved against it.
    internal const val base = "https://giving.example"

    // Hosts, besides the base, whose https links on the default port count as ours.
    private val trustedHosts = setOf("giving.example", "www.giving.example", "gateway-host.example")

    private suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        val conn = URL("$base/$path").openConnection() as HttpURLConnection
        conn.tagApp()
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        try {
            if (conn.responseCode !in 200..299) throw IOException("Server said ${conn.responseCode}")
            conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun post(path: String, json: String): String = withContext(Dispatchers.IO) {
        val conn = URL("$base/$path").openConnection() as HttpURLConnection
        conn.tagApp()
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        try {
            // The body must be written before responseCode is read, since reading it sends the
            // request.
            conn.outputStream.use { it.write(json.toByteArray()) }
            if (conn.responseCode !in 200..299) throw IOException("Server said ${conn.responseCode}")
            conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        } finally {
            conn.disconnect()
        }
    }

    /** Fetches the giving details of the church with this slug. Throws when the request or parsing fails. */
    suspend fun giveDetails(slug: String): GiveDetails = jsonConfig.decodeFromString(get("api/churches/$slug"))

    /** Starts an e-Transfer to the church for the given fund and amount and returns its details. */
    suspend fun startEtransfer(slug: String, fundId: String?, amountCents: Int): TransferInfo {
        val body = buildJsonObject {
            // A null fund is sent as an empty string, not omitted.
            put("fundId", JsonPrimitive(fundId ?: ""))
            put("amountCents", JsonPrimitive(amountCents))
        }.toString()
        val json = post("api/g/$slug/etransfer", body)
        return jsonConfig.decodeFromString(json)
    }

    /**
     * Local check of a scanned code: returns a NotGenuine verdict when it is not an http(s) link
     * to one of our hosts, or null when it may be sent to the gateway for verification.
     */
    fun precheck(code: String): Verdict? {
        val uri = runCatching { Uri.parse(code.trim()) }.getOrNull()
        val s = uri?.scheme
        val h = uri?.host
        if (uri == null || h == null || s !in listOf("http", "https")) return Verdict.NotGenuine(Verdict.Reason.NotALink)
        // Either the base host on the base port, or an https link on the default port to a trusted host.
        val baseUri = Uri.parse(base)
        val ours =
            (h == baseUri.host && uri.port == baseUri.port) ||
                (s == "https" && uri.port == -1 && h in trustedHosts)
        if (!ours) return Verdict.NotGenuine(Verdict.Reason.NotOurSite)
        return null
    }

    /**
     * Asks the gateway whether a scanned code is genuine. An unreadable answer counts as forged or
     * revoked; a gateway that can't be reached throws, so the caller can say it couldn't check.
     */
    suspend fun verify(code: String): Verdict {
        // A local rejection returns without any request to the gateway.
        precheck(code)?.let {
            return it
        }
        val body = buildJsonObject { put("code", JsonPrimitive(code)) }.toString()
        // A network error or a non-2xx status throws; only an unreadable body becomes ForgedOrRevoked.
        val text = post("api/verify-code", body)
        val r = runCatching { jsonConfig.decodeFromString<VerifyResponse>(text) }.getOrNull()
            ?: return Verdict.NotGenuine(Verdict.Reason.ForgedOrRevoked)
        // A genuine flag without both church and word is not enough and falls through to the
        // reason lookup.
        if (r.genuine && r.church != null && r.word != null) {
            return Verdict.Genuine(r.church, r.word, r.label ?: "", r.giveUrl ?: code.trim())
        }
        // An absent or unknown reason key maps to ForgedOrRevoked.
        val reason =
            Verdict.Reason.entries.firstOrNull { it.key == r.reason } ?: Verdict.Reason.ForgedOrRevoked
        return Verdict.NotGenuine(reason)
    }

    /** Searches the listed churches matching the query. */
    suspend fun searchChurches(query: String): List<Church> {
        // URLEncoder uses form encoding, so "st paul" becomes "st+paul".
        val json = get("api/churches?q=" + URLEncoder.encode(query, "UTF-8"))
        return jsonConfig.decodeFromString<ChurchList>(json).churches
    }

    /** Organizations in a city: those on Elrilia (listed) and those from the public directory. */
    suspend fun places(near: String): PlacesResult =
        jsonConfig.decodeFromString(get("api/places?near=" + URLEncoder.encode(near, "UTF-8")))

    /** One church by its slug, or null when it is not listed or the request fails. */
    suspend fun church(slug: String): Church? = runCatching {
        // A body without a "church" key yields null, the same as a failed request.
        val obj = jsonConfig.decodeFromString(JsonObject.serializer(), get("api/churches/$slug"))
        obj["church"]?.let { jsonConfig.decodeFromJsonElement<Church>(it) }
    }.getOrNull()
}
