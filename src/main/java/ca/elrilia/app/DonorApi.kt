/*
 * Talks to the donor endpoints over HttpURLConnection and keeps the donor's session token in
 * encrypted preferences. Every call goes through bytes, which sends optional bearer auth and a
 * JSON body and turns non-2xx replies into an AccountException carrying an AccountError; text
 * decodes the reply and the public calls parse JSON from it. downloadStatement ties these
 * together: it reads the stored token, fetches a statement file, writes it to the cache and offers
 * it to other apps through a share chooser.
 */
package ca.elrilia.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The donor's "My giving" calls. A refusal throws AccountException with its AccountError; anything else is a network error. */
object DonorApi {
    @Serializable
    private class TokenOut(val token: String)

    /**
     * Runs on the IO dispatcher, so callers may invoke it from the main thread.
     */
    private suspend fun bytes(path: String, token: String? = null, method: String = "GET", body: JsonObject? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = (URL("${Api.base}/$path").openConnection() as HttpURLConnection).apply {
                tagApp()
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 30_000
                // Sent only when a token is given; the code, verify and login calls pass none.
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // A connection failure here throws IOException as it is, not AccountException.
                val code = conn.responseCode
                if (code !in 200..299) {
                    // The server names the reason in "error", e.g. "too_many"; 401 and 429 speak for themselves.
                    val key = runCatching {
                        // Example: a body of {"error":"too_many"} gives "toomany", which matches
                        // TooMany ignoring case; an unreadable body or an unmatched key ends up as
                        // Network.
                        jsonConfig.parseToJsonElement(conn.errorStream.bufferedReader().readText())
                            .jsonObject["error"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull().orEmpty().replace("_", "")
                    throw AccountException(
                        when (code) {
                            // For 401 and 429 the status decides, whatever key the body named.
                            401 -> AccountError.Unauthorized
                            429 -> AccountError.TooMany
                            else -> AccountError.entries.firstOrNull { it.name.equals(key, true) } ?: AccountError.Network
                        }
                    )
                }
                conn.inputStream.readBytes()
            } finally {
                // Disconnects on every exit, including thrown errors.
                conn.disconnect()
            }
        }

    /**
     * Kotlin's String(ByteArray) decodes the bytes as UTF-8.
     */
    private suspend fun text(path: String, token: String? = null, method: String = "GET", body: JsonObject? = null) =
        String(bytes(path, token, method, body))

    suspend fun requestCode(email: String) {
        // The reply is read for its status only; its body is not used.
        text("api/donor/code", method = "POST", body = obj("email" to email))
    }

    suspend fun verify(email: String, code: String): String =
        jsonConfig.decodeFromString<TokenOut>(text("api/donor/verify", method = "POST", body = obj("email" to email, "code" to code))).token

    suspend fun passwordLogin(email: String, password: String): String =
        jsonConfig.decodeFromString<TokenOut>(text("api/donor/login", method = "POST", body = obj("email" to email, "password" to password))).token

    /**
     * Returns a new token, which the caller can store in place of the old one.
     */
    suspend fun setPassword(token: String, current: String, password: String): String =
        jsonConfig.decodeFromString<TokenOut>(
            text("api/donor/password", token, "POST", obj("current" to current, "password" to password))
        ).token

    suspend fun giving(token: String): Giving = jsonConfig.decodeFromString(text("api/donor/giving", token))

    suspend fun deleteAccount(token: String) {
        text("api/donor/account", token, "DELETE")
    }

    /**
     * With year null no query is sent, leaving the choice of year to the server.
     */
    suspend fun statement(token: String, year: Int?): Statement =
        jsonConfig.decodeFromString(text("api/donor/statement" + (year?.let { "?year=$it" } ?: ""), token))

    /** The statement for [year] as a file in [format]: "pdf", "csv" or "xlsx". */
    suspend fun statementFile(token: String, year: Int, format: String): ByteArray =
        bytes("api/donor/statement/$year.$format", token)
}

/** The donor's session token, kept encrypted like AdminSession's. */
class DonorToken(context: Context) {
    /**
     * Kept in its own "donor_session" file, with keys and values encrypted under a master key held
     * by the Android Keystore.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "donor_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun read(): String? = prefs.getString("token", null)

    fun save(token: String) = prefs.edit().putString("token", token).apply()

    fun clear() = prefs.edit().remove("token").apply()
}

/** Fetches the shown statement in [format] and hands the file on through the FileProvider. */
suspend fun downloadStatement(
    s: AccountState, ctx: Context, st: Statement?, format: String,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // A missing token becomes Unauthorized and is reported through s.message like any other
        // failure.
        val token = s.token.read() ?: throw AccountException(AccountError.Unauthorized)
        // Without a statement or its year nothing is fetched; busy is still reset in finally, and
        // error keeps its previous value.
        val year = st?.year ?: return
        val bytes = DonorApi.statementFile(token, year, format)
        val file = withContext(Dispatchers.IO) {
            // Written to cacheDir/shared as giving-statement-<year>.<format>, replacing any
            // earlier file of that name.
            File(File(ctx.cacheDir, "shared").apply { mkdirs() }, "giving-statement-$year.$format").apply { writeBytes(bytes) }
        }
        // The authority is the package name plus ".files", which has to match a FileProvider
        // declared for the app.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        // Any format other than pdf or csv is labelled as an xlsx spreadsheet.
        val type = when (format) {
            "pdf" -> "application/pdf"
            "csv" -> "text/csv"
            else -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, and the read grant
        // lets the chosen app open the URI.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Statement $year"
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // error is cleared only after the chooser has been started.
        error.value = null
    } catch (e: Exception) {
        error.value = s.message(e)
    } finally {
        // busy is reset on every exit, the early return included.
        busy.value = false
    }
}
