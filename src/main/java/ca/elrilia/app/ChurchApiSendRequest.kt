/*
 * Sends one HTTP request to the API's base address and returns the response body as text, turning
 * failures into ChurchApiException. It builds the query string, sets up the connection with any
 * stored token, writes the JSON body if given, and then reads the status before choosing which
 * stream to read.
 */
package ca.elrilia.app

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun ChurchApi.sendRequest(
  query: Map<String, String>,
  path: String,
  method: String,
  body: JsonObject?,
): String {
  // Only values are URL-encoded and keys go in as given, so {q: "a b"} gives "?q=a+b".
  val qs = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") {
    "${it.key}=" + URLEncoder.encode(it.value, "UTF-8")
  }
  val conn = (URL("$base/$path$qs").openConnection() as HttpURLConnection).apply {
    tagApp()
    requestMethod = method
    connectTimeout = 15_000
    readTimeout = 30_000
    token?.let { setRequestProperty("Authorization", "Bearer $it") }
  }
  try {
    if (body != null) {
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }
    // An IOException here means no response arrived, so it becomes a non-401 failure.
    val status = try {
      conn.responseCode
    } catch (e: IOException) {
      throw ChurchApiException(false, "Couldn't reach Elrilia. Check your connection and try again.")
    }
    if (status !in 200..299) {
      if (status == 401) throw ChurchApiException(true, "Your session ended. Please sign in again.")
      // Any failure reading or parsing the error body falls back to the generic message.
      val message = runCatching {
        val text = InputStreamReader(conn.errorStream, Charsets.UTF_8).buffered().readText()
        jsonConfig.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull
      }.getOrNull()
      throw ChurchApiException(false, message ?: "Something went wrong. Please try again.")
    }
    return InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().readText()
  } finally {
    // Runs after a success and after every thrown exception.
    conn.disconnect()
  }
}
