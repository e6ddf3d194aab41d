package ca.elrilia.stub

/** The stand-in server's paths for the giving app's places (api/churches...) and the organization finder (issue 3). */
object PlacesArea : Area() {
    /** The place with this slug, or 404. */
    fun bySlug(slug: String): Rec = Stub.find("churches", "slug", slug) ?: throw Refused(404, "No such place.")

    /** A place as the app reads it: the record with its give link. */
    private fun church(r: Rec): Map<String, Any?> = r + ("giveUrl" to "https://giving.example/g/${r["slug"]}")

    init {
        on("GET", "api/churches") { c ->
            val q = c.query["q"].orEmpty().trim().lowercase()
            mapOf("churches" to Stub.table("churches").filter { q in "${it["name"]} ${it["city"]}".lowercase() }.map(::church))
        }
        on("GET", "api/churches/([^/]+)") { c ->
            val r = bySlug(c.groups[0])
            mapOf("church" to church(r), "currency" to r["currency"], "funds" to r["funds"], "open" to r["givingOpen"], "etransfer" to r["etransfer"])
        }
        // The finder: places in the city named, those on Elrilia (listed) and those from the public directory.
        on("GET", "api/places") { c ->
            val near = c.query["near"].orEmpty().trim()
            val inCity = { r: Rec -> r["city"].toString().equals(near, true) }
            val listed = Stub.table("churches").filter(inCity).map {
                val page = it["page"] as? Map<*, *>
                church(it) + mapOf("source" to "elrilia", "id" to it["slug"], "address" to (page?.get("address") ?: "${it["city"]}, ${it["province"]}"))
            }
            val unlisted = Stub.table("directory").filter(inCity).map { it + ("source" to "directory") }
            val city = (listed + unlisted).firstOrNull()?.get("city") ?: return@on mapOf("cityNotFound" to true)
            mapOf("listed" to listed, "unlisted" to unlisted, "place" to mapOf("name" to city))
        }
    }
}
