/*
 * Stand-in server: the app's own servers (giving.example, givingbox.example, almsly.example and
 * BuildConfig.API_BASE's giving-api.example) can't be had, so this small working replacement
 * serves the paths the app calls, on 127.0.0.1. State lives in memory, seeded from stubs/seed.json;
 * mail it would send goes to an outbox that it prints. Each area's paths stand in a file of their own.
 */
package ca.elrilia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.Security
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

typealias Rec = MutableMap<String, Any?>

class Mail(val to: String, val subject: String, val body: String)

class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json")

/** A refusal that becomes an error reply: {"error": message} with its status. */
class Refused(val status: Int, message: String) : Exception(message)

class Call(val method: String, val path: String, val query: Map<String, String>, val raw: ByteArray, val token: String?) {
    val body: Rec by lazy { if (raw.isEmpty()) mutableMapOf() else Stub.plain(Json.parseToJsonElement(String(raw))) as Rec }
    lateinit var groups: List<String>
    fun s(key: String): String = body[key]?.toString() ?: ""
    fun i(key: String): Int = (body[key] as? Number)?.toInt() ?: s(key).toIntOrNull() ?: 0
}

/** One area of the server: its paths and what it answers. */
abstract class Area {
    val routes = mutableListOf<Triple<String, Regex, (Call) -> Any?>>()
    fun on(method: String, path: String, handler: (Call) -> Any?) {
        routes += Triple(method, Regex(path), handler)
    }
}

object Stub {
    /** The areas, each a file beside this one. */
    private val areas: List<Area>
        get() = listOf(
            AdminArea,
            PlacesArea,
            GiveArea,
            VerifyArea,
            DonorArea,
            EventsArea,
            HostArea,
            DoorArea,
            MoneyArea,
            AccessArea,
            GiftsArea,
            CodesArea,
            SettingsArea,
            GroupsArea,
            WhatsAppArea,
        )

    var port = 0
        private set
    val outbox = mutableListOf<Mail>()
    val tables = mutableMapOf<String, MutableList<Rec>>()
    private var server: HttpServer? = null
    private var seq = 1000

    /** Starts the server once, points the app's hosts at it and installs the keystore stand-in; reseeds the state. */
    @Synchronized
    fun start(): Stub {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { serve(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            s.start()
            server = s
            port = s.address.port
            runCatching { URL.setURLStreamHandlerFactory(::handler) }
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
        // Each Robolectric sandbox has its own copy of this server; the one starting now is the one served.
        System.setProperty("elrilia.stub.port", port.toString())
        reset()
        return this
    }

    /** The setting: every https host the app names is served by the stand-in on 127.0.0.1. */
    private fun handler(protocol: String): URLStreamHandler? = if (protocol != "https") null else object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            URL("http", "127.0.0.1", System.getProperty("elrilia.stub.port").toInt(), u.file).openConnection()
    }

    @Synchronized
    fun reset() {
        outbox.clear()
        tables.clear()
        val seed = Json.parseToJsonElement(File("stubs/seed.json").readText()) as JsonObject
        seed.forEach { (k, v) -> tables[k] = (plain(v) as List<*>).map { it as Rec }.toMutableList() }
    }

    fun table(name: String): MutableList<Rec> = tables.getOrPut(name) { mutableListOf() }

    fun find(name: String, key: String, value: Any?): Rec? = table(name).firstOrNull { it[key] == value }

    fun id(prefix: String) = prefix + (++seq)

    fun mail(to: String, subject: String, body: String) {
        outbox += Mail(to, subject, body)
        println("[outbox] to $to: $subject\n$body")
    }

    /** The newest mail to [to]. */
    fun lastMail(to: String): Mail = outbox.last { it.to.equals(to, true) }

    /** The signed-in record behind the call's token, from the named table; 401 without one. */
    fun who(c: Call, table: String): Rec =
        table(table).firstOrNull { c.token != null && (it["tokens"] as? List<*>)?.contains(c.token) == true }
            ?: throw Refused(401, "Sign in again.")

    fun newToken(r: Rec): String {
        val t = "t" + java.util.UUID.randomUUID().toString().replace("-", "")
        @Suppress("UNCHECKED_CAST")
        (r.getOrPut("tokens") { mutableListOf<Any?>() } as MutableList<Any?>).add(t)
        return t
    }

    @Synchronized
    private fun answer(c: Call): Reply {
        for (a in areas) for ((m, p, h) in a.routes) {
            val hit = p.matchEntire(c.path) ?: continue
            if (m != c.method) continue
            c.groups = hit.groupValues.drop(1)
            return try {
                when (val out = h(c)) {
                    is Reply -> out
                    else -> Reply(200, json(out ?: mapOf("ok" to true)).toString().toByteArray())
                }
            } catch (e: Refused) {
                Reply(e.status, json(mapOf("error" to e.message)).toString().toByteArray())
            }
        }
        return Reply(404, json(mapOf("error" to "No such path: ${c.method} ${c.path}")).toString().toByteArray())
    }

    private fun serve(x: HttpExchange) {
        val q = x.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        } ?: emptyMap()
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val r = answer(Call(x.requestMethod, x.requestURI.path.removePrefix("/"), q, x.requestBody.readBytes(), token))
        x.responseHeaders.add("Content-Type", r.type)
        x.sendResponseHeaders(r.status, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        x.responseBody.use { it.write(r.bytes) }
    }

    fun plain(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValuesTo(mutableMapOf()) { plain(it.value) }
        is JsonArray -> e.mapTo(mutableListOf()) { plain(it) }
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull?.toInt() ?: e.doubleOrNull
    }

    fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.filter { it.key != "tokens" && it.key != "password" }.associate { (k, x) -> k.toString() to json(x) })
        is Iterable<*> -> JsonArray(v.map(::json))
        else -> JsonPrimitive(v.toString())
    }
}
