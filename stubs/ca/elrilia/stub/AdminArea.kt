package ca.elrilia.stub

/** The admin app's paths (api/church/...): the church staff's sign-in and what they manage. */
object AdminArea : Area() {
    init {
        on("POST", "api/church/login") { c ->
            val r = Stub.table("staff").firstOrNull { it["email"] == c.s("email").lowercase() }
            if (r == null || r["password"] != c.s("password")) throw Refused(401, "That email and password don't match.")
            mapOf("token" to Stub.newToken(r), "name" to r["name"])
        }
    }
}
