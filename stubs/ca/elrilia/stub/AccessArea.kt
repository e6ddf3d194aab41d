package ca.elrilia.stub

/** The stand-in server's paths for the admin app's forgot and reset password, registration and legal pages (issue 11). */
object AccessArea : Area() {
    init {
        // A 6-digit code goes to the account's email; an unknown email gets the same answer and no mail.
        on("POST", "api/church/password/forgot") { c ->
            val email = c.s("email").trim().lowercase()
            if (Stub.find("staff", "email", email) != null) {
                val code = (100000..999999).random().toString()
                Stub.table("resetCodes").removeAll { it["email"] == email }
                Stub.table("resetCodes") += mutableMapOf("email" to email, "code" to code)
                Stub.mail(email, "Your password reset code", "Your code is $code. It works for 30 minutes.")
            }
            null
        }
        on("POST", "api/church/password/reset") { c ->
            val email = c.s("email").trim().lowercase()
            val hit = Stub.table("resetCodes").firstOrNull { it["email"] == email && it["code"] == c.s("code") }
                ?: throw Refused(400, "That code didn't work.")
            Stub.table("resetCodes").remove(hit)
            val staff = Stub.find("staff", "email", email)!!
            staff["password"] = c.s("password")
            mapOf("token" to Stub.newToken(staff), "name" to staff["name"])
        }
        on("GET", "api/church/register") { mapOf("countries" to Stub.table("signupCountries")) }
        // Creates the organization and its owner; 400 names the fields at fault, 409 a charity already registered.
        on("POST", "api/church/register") { c ->
            val email = c.s("repEmail").trim().lowercase()
            val registered = c.body["isRegisteredCharity"] == true
            val fields = listOf("displayName", "legalName", "street", "city", "province", "postalCode", "phone", "repName")
                .filter { c.s(it).isBlank() }.toMutableSet()
            if (registered && c.s("charityNumber").isBlank()) fields += "charityNumber"
            if (c.s("password").length < 12) fields += "password"
            val taken = Stub.find("staff", "email", email) != null
            if (!email.contains("@") || taken) fields += "repEmail"
            if (c.body["authorized"] != true) fields += "authorized"
            if (fields.isNotEmpty()) {
                val out = mapOf("error" to "Please fix the marked fields.", "fields" to fields, "emailTaken" to taken)
                return@on Reply(400, Stub.json(out).toString().toByteArray())
            }
            if (registered && Stub.find("churches", "charityNumber", c.s("charityNumber")) != null) {
                throw Refused(409, "That organization is already registered.")
            }
            val country = Stub.find("signupCountries", "code", c.s("country"))
            val church: Rec = mutableMapOf(
                "id" to Stub.id("c"), "slug" to c.s("displayName").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
                "name" to c.s("displayName"), "legalName" to c.s("legalName"), "kind" to c.s("kind"),
                "city" to c.s("city"), "province" to c.s("province"), "country" to c.s("country"),
                "registeredCharity" to registered, "charityNumber" to c.body["charityNumber"],
                "givingOpen" to false, "etransfer" to false, "status" to "review", "brandColor" to "#1F4D3F",
                "currency" to (country?.get("currency") ?: "cad"), "funds" to listOf(mapOf("id" to "general", "name" to "General")),
                "page" to mutableMapOf("about" to c.body["about"], "website" to c.body["website"], "contactPhone" to c.s("phone")),
            )
            Stub.table("churches") += church
            val owner: Rec = mutableMapOf(
                "id" to Stub.id("u"), "email" to email, "password" to c.s("password"), "name" to c.s("repName"),
                "title" to c.s("repTitle"), "church" to church["id"], "role" to "owner",
            )
            Stub.table("staff") += owner
            mapOf("token" to Stub.newToken(owner), "name" to owner["name"])
        }
        on("GET", "api/legal") { Stub.table("legal").first() }
    }
}
