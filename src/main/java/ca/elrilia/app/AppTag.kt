package ca.elrilia.app

import java.net.HttpURLConnection

/**
 * Tags a request with which product it's from, on which OS, and the
 * app version.
 */
fun HttpURLConnection.tagApp() {
    // Must run before the connection opens, since setting headers afterwards throws.
    setRequestProperty("X-Elrilia-App", "admin")
    setRequestProperty("X-Elrilia-Platform", "android")
    setRequestProperty("X-Elrilia-Version", "2.0.0")
}
