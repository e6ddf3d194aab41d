/*
 * Wraps the register's HTTP calls to one fixed host and turns each into a typed Kotlin result.
 * send and sendBytes do the blocking HttpURLConnection work on the IO dispatcher, add the bearer
 * token when one was given, and convert failures into ChurchApiException, whose first argument is
 * true only for a 401. The typed methods build a JSON body with obj, call send or get, and decode
 * the reply with jsonConfig, often into a local Out class that lists only the fields they need.
 * Each request opens and closes its own connection. The token is fixed at construction, and login
 * and changePassword hand back a token rather than storing it.
 */
package ca.elrilia.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The register's account and gift requests. The session token rides in the
 *  Authorization header; a 401 is reported as an ended session. */
class ChurchApi(internal val token: String? = null) {
    internal val base = "https://givingbox.example"

    /** Sends the request and returns the response body as text. */
    suspend fun send(
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        query: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        // Keys and values are form-encoded, so a space becomes "+": a query of q to "a b" gives
        // "?q=a+b". An empty map adds no "?" at all.
        val url = if (query.isEmpty()) (base + "/" + path) else (base + "/" + path + "?" +
            query.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") })
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            tagApp()
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            // With no token, no Authorization header is sent, which is how login is made before a
            // session exists.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            if (body != null) {
                conn.doOutput = true
                // The JSON object is written as its text form. Setting doOutput first is what lets
                // the connection accept a body.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }

            // Reading responseCode is what actually performs the exchange. A failure to reach the
            // host or a timeout here becomes a non-session error with the connection message.
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw ChurchApiException(false, "Couldn't reach Givingbox. Check your connection and try again.")
            }
            // A 401 is flagged as an ended session. Any other non-2xx status uses the server's
            // "error" string when the error body is JSON that has one.
            if (code !in 200..299) {
                if (code == 401) throw ChurchApiException(true, "Your session ended. Please sign in again.")
                // runCatching absorbs a missing error stream, a non-JSON body or a non-string
                // "error" field, so these fall back to the generic message.
                val message = runCatching {
                    jsonConfig.parseToJsonElement(conn.errorStream.bufferedReader().readText())
                        .jsonObject["error"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                throw ChurchApiException(false, message ?: "Something went wrong. Please try again.")
            }
            conn.inputStream.bufferedReader().readText()
        } finally {
            // Runs after success and after every exception thrown above, so no connection is left
            // open.
            conn.disconnect()
        }
    }

    /** Sends raw bytes (with an optional content type) and returns the response body as text. */
    suspend fun sendBytes(
        path: String,
        method: String,
        bytes: ByteArray?,
        contentType: String?,
    ): String = withContext(Dispatchers.IO) {
        // Unlike send, this takes no query map, but it applies the same timeouts, token header and
        // error mapping.
        val conn = (URL(base + "/" + path).openConnection() as HttpURLConnection).apply {
            tagApp()
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            if (bytes != null) {
                conn.doOutput = true
                // The content type is set only when there are bytes to send. A null contentType
                // leaves the connection's default.
                contentType?.let { conn.setRequestProperty("Content-Type", it) }
                conn.outputStream.use { it.write(bytes) }
            }

            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw ChurchApiException(false, "Couldn't reach Givingbox. Check your connection and try again.")
            }
            if (code !in 200..299) {
                if (code == 401) throw ChurchApiException(true, "Your session ended. Please sign in again.")
                val message = runCatching {
                    jsonConfig.parseToJsonElement(conn.errorStream.bufferedReader().readText())
                        .jsonObject["error"]?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                throw ChurchApiException(false, message ?: "Something went wrong. Please try again.")
            }
            conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Decodes the body into the type the caller expects. For example, summary() yields a Summary,
     * and gift() a GiftDetail.
     */
    suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T =
        jsonConfig.decodeFromString(send(path, query = query))

    // Account

    suspend fun login(email: String, password: String): Pair<String, String> {
        // The reply must carry both token and name. login returns them as the pair (token, name).
        @Serializable
        class Out(val token: String, val name: String)

        val text = send("api/church/login", "POST", obj("email" to email, "password" to password))
        val out = jsonConfig.decodeFromString<Out>(text)
        return out.token to out.name
    }

    suspend fun changePassword(current: String, password: String): String {
        // The reply carries a new token, which is returned to the caller for use on later
        // requests.
        @Serializable
        class Out(val token: String)

        val text = send("api/church/password", "POST", obj("current" to current, "password" to password))
        return jsonConfig.decodeFromString<Out>(text).token
    }

    // Register

    suspend fun webLink(next: String): String {
        @Serializable
        class Out(val url: String)

        val text = send("api/church/web-link", "POST", obj("next" to next))
        return jsonConfig.decodeFromString<Out>(text).url
    }

    suspend fun summary(): Summary = get("api/church/summary")

    suspend fun codes(): List<Code> {
        @Serializable
        class Out(val codes: List<Code>)

        return jsonConfig.decodeFromString<Out>(send("api/church/codes")).codes
    }

    suspend fun createCode(kind: String, label: String): String {
        @Serializable
        class Out(val id: String)

        val text = send("api/church/codes", "POST", obj("kind" to kind, "label" to label))
        return jsonConfig.decodeFromString<Out>(text).id
    }

    suspend fun revoke(code: Code) {
        send("api/church/codes/${code.id}/revoke", "POST")
    }

    suspend fun confirmEtransfer(id: String, received: Boolean, on: LocalDate): String? {
        // received is sent as the string "yes" or "no", and the date in LocalDate's ISO form. The
        // returned receipt may be null.
        val text = send(
            "api/church/etransfers/$id", "POST",
            obj("received" to (if (received) "yes" else "no"), "receivedOn" to on.toString())
        )
        return jsonConfig.decodeFromString<ChurchApiConfirmEtransferOut>(text).receipt
    }

    suspend fun payout(id: String, action: String) {
        send("api/church/payout/$id/$action", "POST")
    }

    /**
     * Any ChurchApiException from this call, including a 401 or an unreachable host, is replaced
     * by the switched-off message, with the session flag false.
     */
    suspend fun liveCode(posterId: String, key: String): LiveCode =
        try {
            get("api/display/$posterId", query = mapOf("k" to key))
        } catch (e: ChurchApiException) {
            throw ChurchApiException(false, "This screen code was switched off.")
        }

    suspend fun gift(id: String): GiftDetail = get("api/church/gifts/$id")

    /** Issues the receipt for a gift with the given donor details and returns the updated gift. */
    suspend fun issueReceipt(
        id: String, name: String, email: String,
        street: String, city: String, province: String, postalCode: String,
    ): GiftDetail {
        val text = send(
            "api/church/gifts/$id/receipt", "POST",
            obj(
                "name" to name, "email" to email, "street" to street,
                "city" to city, "province" to province, "postalCode" to postalCode
            )
        )
        // The target type GiftDetail comes from the function's return type.
        return jsonConfig.decodeFromString(text)
    }

    suspend fun refundGift(id: String): GiftDetail = jsonConfig.decodeFromString(send("api/church/gifts/$id/refund", "POST"))

    /** Send one filed receipt by email — to [to] if given, otherwise with no address in the request. */
    suspend fun sendReceipt(id: String, to: String?): GiftDetail {
        // Without an address, obj() sends an empty JSON object, so the body is still present.
        val body = if (to != null) obj("email" to to) else obj()
        val text = send("api/church/gifts/$id/receipt/send", "POST", body)
        return jsonConfig.decodeFromString(text)
    }

    suspend fun gifts(q: String, from: LocalDate?, to: LocalDate?, status: String?, offset: Int): GiftPage {
        // offset is always sent, and the other keys only when they are set. For example, an empty
        // q, null dates and status, and offset 40 give just "?offset=40".
        val query = buildMap {
            put("offset", offset.toString())
            if (q.isNotEmpty()) put("q", q)
            if (from != null) put("from", from.toString())
            if (to != null) put("to", to.toString())
            if (status != null) put("status", status)
        }
        return get("api/church/gifts", query = query)
    }
}
