/*
 * Builds the account screens an organization admin reaches before or outside sign-in: a two-step
 * password reset, organization registration, and the support and privacy pages. postJson sends a
 * JSON body off the main thread and returns a Reply holding the status and the response text, and
 * error() and token() each pull one string field out of that text. The reset screen keeps its
 * step, inputs and busy flag in remembered state and hands a returned token to AdminSession.adopt.
 * Registration loads country options once, gathers text inputs into one shared map through the
 * field-group composables, then builds a single JSON body for submitRegisterOrg.
 */
package ca.elrilia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// POSTs a JSON body and returns the status code with the response text.
internal suspend fun postJson(path: String, body: JsonObject): Reply = withContext(Dispatchers.IO) {
    // Connect timeout is 15 s and read timeout 30 s. doOutput must be set before outputStream is
    // used below, because the request carries a body.
    val conn = (URL("https://almsly.example/$path").openConnection() as HttpURLConnection).apply {
        tagApp()
        requestMethod = "POST"
        connectTimeout = 15_000; readTimeout = 30_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
    }
    try {
        // The body is written in full before responseCode is read. Reading responseCode is what
        // waits for the server's answer. An IOException thrown while writing is not caught here,
        // so it reaches the caller as is.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // Only a failure to get a status line is turned into a ChurchApiException with a message
        // fit to show the user.
        val code = try { conn.responseCode } catch (e: IOException) {
            throw ChurchApiException(false, "Couldn't reach Almsly. Check your connection and try again.")
        }
        // Non-2xx answers are read from errorStream, which can be null when the server sends no
        // body. For example, a 404 with an empty body yields Reply(404, "").
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        Reply(code, stream?.reader(Charsets.UTF_8)?.readText().orEmpty())
    } finally { conn.disconnect() }
}

/**
 * Returns the "error" string of a JSON object body. A body that is not JSON, not an object, lacks
 * the key, or holds JSON null yields null. For example, {"error":"Bad code"} gives "Bad code", and
 * an empty body gives null.
 */
private fun Reply.error(): String? = runCatching {
    jsonConfig.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
}.getOrNull()

/**
 * Same lookup as error(), but for the "token" field. The reset flow treats a missing token as a
 * failed reset.
 */
internal fun Reply.token(): String? = runCatching {
    jsonConfig.parseToJsonElement(body).jsonObject["token"]?.jsonPrimitive?.contentOrNull
}.getOrNull()

/**
 * Shows one of two steps, chosen by sent. First the user requests an emailed code, then enters
 * that code with a new password. A successful reset signs the user in and closes the screen.
 * Nothing sets sent back to false, so leaving the second step means closing the screen.
 */
@Composable
fun ForgotPasswordScreen(session: AdminSession, startEmail: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from startEmail and kept across both steps, so the reset request sends the same
    // address the code was mailed to.
    var email by remember { mutableStateOf(startEmail) }
    var sent by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    SubScreen("Reset your password", onClose) {
        if (!sent) {
            Text(
                "Enter the email you sign in with. We'll email you a 6 digit code.",
                color = colors.muted, style = sans(16)
            )
            FormCard {
                Labeled(
                    Strings.EMAIL, email, { email = it }, KeyboardType.Email,
                    hint = "you@church.example"
                )
            }
            error?.let { ErrorNote(it) }
            PrimaryButton(
                if (busy) "Sending" else "Email me a code",
                enabled = !busy && email.contains("@")
            ) {
                // busy disables the button before the coroutine starts, so a second tap cannot
                // send a second request. It is cleared after both the success and the failure
                // path.
                busy = true; error = null
                scope.launch {
                    try {
                        val r = postJson("api/church/password/forgot", buildJsonObject {
                            put("email", email.trim())
                        })
                        // A 2xx answer moves to the code step. Otherwise the server's "error" text
                        // is shown, or a generic line when none can be parsed. A thrown exception,
                        // including the no-connection case, shows its own message.
                        if (r.status !in 200..299) error = r.error() ?: "Something went wrong."
                        else { sent = true; error = null }
                    } catch (e: Exception) { error = e.message ?: "Something went wrong." }
                    busy = false
                }
            }
        } else {
            Text(
                "If that email has an account, a code is on its way. It works for 30 minutes.",
                color = colors.muted, style = sans(16)
            )
            FormCard {
                Labeled(
                    "Code", code, { code = it.filter(Char::isDigit).take(6) },
                    KeyboardType.Number, hint = "6 digits"
                )
                Labeled(
                    "New password", password, { password = it },
                    KeyboardType.Password, secret = true, error = null,
                    hint = "At least 12 characters"
                )
            }
            error?.let { ErrorNote(it) }
            PrimaryButton(
                if (busy) "Saving" else "Set new password and sign in",
                enabled = !busy && code.length == 6 && password.length >= 12
            ) {
                busy = true; error = null
                scope.launch {
                    try {
                        val r = postJson("api/church/password/reset", buildJsonObject {
                            put("email", email.trim())
                            put("code", code)
                            put("password", password)
                        })
                        val token = r.token()
                        // Success needs both a 2xx status and a token. A 2xx reply without a token
                        // is treated as a bad code.
                        if (r.status !in 200..299 || token == null) {
                            error = r.error() ?: "That code didn't work."
                        } else {
                            // The session adopts the token before onClose runs.
                            session.adopt(token)
                            onClose()
                        }
                    } catch (e: Exception) { error = e.message ?: "That code didn't work." }
                    busy = false
                }
            }
        }
    }
}

// A tap-to-open dropdown over (key, label) options.
@Composable
private fun Picker(label: String, value: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // The visible text is the label of the option whose key equals value. When no key matches, it
    // shows "Choose"; for example, a value of "" never matches.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text(label, style = sans(15, FontWeight.Bold), color = colors.ink)
        Box(contentAlignment = Alignment.TopStart) {
            Text(
                text = options.firstOrNull { it.first == value }?.second ?: "Choose",
                color = colors.ink, style = sans(18),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(colors.surface).clickableNoRipple { open = true }
                    .padding(16.dp)
            )
            // Picking an item closes the menu, then reports its key. Dismissing the menu closes it
            // without calling onPick.
            DropdownMenu(open, { open = false }) {
                options.forEach { (key, name) ->
                    DropdownMenuItem(text = { Text(name) }, onClick = { open = false; onPick(key) })
                }
            }
        }
    }
}

/**
 * Puts a bold label above a Field and an optional error line below it. A multi-line field gets a
 * 90 dp minimum height, while a single-line field has no minimum.
 */
@Composable
private fun Labeled(
    label: String, value: String, onChange: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Text, secret: Boolean = false,
    error: String? = null, singleLine: Boolean = true, hint: String = ""
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = sans(15, FontWeight.Bold), color = colors.ink)
        Field(
            value, onChange, hint = hint, keyboard = keyboard, secret = secret,
            singleLine = singleLine,
            minHeight = if (singleLine) Dp.Unspecified else 90.dp
        )
        error?.let { Text(it, color = colors.err, style = sans(14)) }
    }
}

@Composable
fun RegisterOrgScreen(session: AdminSession, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The country list comes from the server.
    var countries by remember { mutableStateOf<List<SignupCountry>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Runs once per composition of this screen. On failure, countries stays empty and loadError
    // holds the exception message.
    LaunchedEffect(Unit) {
        try {
            val body = ChurchApi().send("api/church/register")
            countries = jsonConfig.decodeFromString<SignupOptions>(body).countries
        } catch (e: Exception) { loadError = e.message }
    }

    // These are kept as MutableState objects rather than delegated vars, so the field groups and
    // submitRegisterOrg can read and write them. Defaults are kind "church", country "CA" and
    // region "ON".
    val kind = remember { mutableStateOf("church") }
    val countryCode = remember { mutableStateOf("CA") }
    val region = remember { mutableStateOf("ON") }
    val zone = remember { mutableStateOf("") }
    // Holds every free-text input, keyed by the same name its value is sent under. As a state map,
    // each edit recomposes the form.
    val f = remember { mutableStateMapOf<String, String>() }
    val registered = remember { mutableStateOf(true) }
    val authorized = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf(setOf<String>()) }
    val emailTaken = remember { mutableStateOf(false) }

    // Falls back to the first loaded country when countryCode matches none. It is null only while
    // the list is empty.
    val country = countries.firstOrNull { it.code == countryCode.value } ?: countries.firstOrNull()

    SubScreen("Register your organization", onClose) {
        // Until options load, shows the load error, or a spinner when there is none, and skips the
        // rest of the form.
        if (country == null) {
            loadError?.let { ErrorNote(it) } ?: CircularProgressIndicator(color = colors.brand)
            return@SubScreen
        }

        FormCard("Your organization") {
            OrgFields(country, kind, f, fieldErrors, countryCode, countries, region, zone)
        }

        FormCard("Tax receipts") {
            TaxFields(country, registered, f, fieldErrors)
        }

        FormCard("You") {
            YouFields(f, fieldErrors, emailTaken, authorized)
        }

        message.value?.let { ErrorNote(it) }
        PrimaryButton(if (busy.value) "Registering" else "Register", enabled = !busy.value) {
            // Clears the message, field markers and the email-taken flag before each attempt, so
            // markers from an earlier attempt do not linger.
            busy.value = true; message.value = null; fieldErrors.value = emptySet(); emailTaken.value = false
            val body = buildJsonObject {
                put("kind", kind.value)
                put("displayName", f["displayName"].orEmpty())
                put("legalName", f["legalName"].orEmpty())
                put("street", f["street"].orEmpty())
                put("city", f["city"].orEmpty())
                put("country", country.code)
                // Sends the picked region code when the country has a region list, otherwise the
                // typed province text.
                put("province", if (country.regions != null) region.value else f["province"].orEmpty())
                // The entry after this sends timeZone as the picked zone, else the country's
                // default zone, and omits the key when both are empty.
                put("postalCode", f["postalCode"].orEmpty())
                (zone.value.ifEmpty { country.zone }).takeIf { it.isNotEmpty() }?.let { put("timeZone", it) }
                put("phone", f["phone"].orEmpty())
                // Website and about are sent only when not blank.
                if (f["website"].orEmpty().isNotBlank()) put("website", f["website"])
                if (f["about"].orEmpty().isNotBlank()) put("about", f["about"])
                put("isRegisteredCharity", registered.value)
                // charityNumber is sent only while the registered toggle is on, even if a number
                // was typed earlier.
                if (registered.value) put("charityNumber", f["charityNumber"].orEmpty())
                put("repName", f["repName"].orEmpty())
                put("repTitle", f["repTitle"].orEmpty())
                // Only the representative's email is trimmed. Every other field is sent as typed.
                put("repEmail", f["repEmail"].orEmpty().trim())
                put("password", f["password"].orEmpty())
                put("authorized", authorized.value)
            }
            // The body is built from current state before launching. Edits made while the request
            // runs do not change what is sent.
            scope.launch { submitRegisterOrg(body, session, message, fieldErrors, emailTaken, busy) }
        }
    }
}

/**
 * Loads one LegalData document. support chooses whether its support half or its privacy half is
 * shown.
 */
@Composable
fun LegalScreen(support: Boolean, onClose: () -> Unit) {
    // The text itself comes from the server.
    var data by remember { mutableStateOf<LegalData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            val body = ChurchApi().send("api/legal")
            data = jsonConfig.decodeFromString<LegalData?>(body)
        } catch (e: Exception) { error = e.message }
    }

    SubScreen(if (support) "Support" else "Privacy Policy", onClose) {
        // While no data has loaded, shows the error or a spinner and stops there.
        val d = data ?: run {
            error?.let { ErrorNote(it) } ?: CircularProgressIndicator(color = colors.brand)
            return@SubScreen
        }
        if (support) {
            Text(d.support.lead, style = sans(16), color = colors.ink)
            for (faq in d.support.faq) {
                FormCard { FaqContent(faq) }
            }
        } else {
            Text("Last updated ${d.privacy.updated}", style = sans(14), color = colors.muted)
            for (block in d.privacy.sections) {
                // Each privacy section may have a heading, a paragraph and any number of bullets,
                // drawn in that order. A missing heading or paragraph is skipped.
                block.h?.let { Text(it, style = serif(22, FontWeight.SemiBold), color = colors.ink) }
                block.p?.let { Text(it, style = sans(16), color = colors.ink) }
                for (bullet in block.bullets) {
                    Text("•  $bullet", style = sans(16), color = colors.ink)
                }
            }
            Text("Questions: ${d.email}", style = sans(16), color = colors.ink)
        }
    }
}

/** One labelled text field of the registration form, kept in [f] under [key]. */
@Composable
private fun FormField(
    f: MutableMap<String, String>, key: String, label: String, errors: Set<String>,
    keyboard: KeyboardType = KeyboardType.Text, secret: Boolean = false, singleLine: Boolean = true,
    hint: String = "", error: String? = null
) = Labeled(
    label, f[key].orEmpty(), { f[key] = it }, keyboard, secret,
    error ?: if (key in errors) "Please check this." else null, singleLine, hint
)

/** The organization's kind, names, address, time zone and contact details. */
@Composable
internal fun OrgFields(
    country: SignupCountry, kind: MutableState<String>, f: MutableMap<String, String>,
    fieldErrors: State<Set<String>>, countryCode: MutableState<String>, countries: List<SignupCountry>,
    region: MutableState<String>, zone: MutableState<String>
) {
    // The error keys from the last submit. A key in this set marks its field with "Please check
    // this."
    val e = fieldErrors.value
    Picker("Kind", kind.value, PlaceKind.entries.map { it.key to it.label }) { kind.value = it }
    FormField(f, "displayName", "Name people know", e)
    FormField(f, "legalName", "Legal name", e)
    Picker("Country", country.code, countries.map { it.code to it.name }) { code ->
        // A new country starts on its first region and its own time zone.
        countryCode.value = code
        // A new country starts on its first region's code, or "" when it has none, in which case
        // the free-text province field is shown. Clearing zone makes the picker and the body fall
        // back to the country's default zone.
        region.value = countries.first { it.code == code }.regions?.firstOrNull()?.code.orEmpty()
        zone.value = ""
    }
    FormField(f, "street", "Street", e)
    FormField(f, "city", "City", e)
    country.regions?.let { regions ->
        Picker(country.regionLabel, region.value, regions.map { it.code to it.name }) { region.value = it }
    } ?: FormField(f, "province", country.regionLabel, e)
    FormField(f, "postalCode", country.postalLabel, e, hint = country.postalExample)
    // The zone picker appears only when a country lists more than one zone. With one zone, the
    // default zone is sent unseen.
    if (country.zones.size > 1) {
        Picker("Time zone", zone.value.ifEmpty { country.zone }, country.zones.map { it to it }) { zone.value = it }
    }
    FormField(f, "phone", "Phone", e, KeyboardType.Phone)
    FormField(f, "website", "Website (optional)", e, KeyboardType.Uri)
    FormField(f, "about", "About (optional)", e, singleLine = false)
}

/** Whether the organization is a registered charity, and its number. */
@Composable
internal fun TaxFields(
    country: SignupCountry, registered: MutableState<Boolean>, f: MutableMap<String, String>,
    fieldErrors: State<Set<String>>
) {
    // Turning this off hides the charity number field but leaves its text in f. That text is not
    // sent while the toggle is off.
    FormToggle("Registered with ${country.authority}", registered.value, "Registered charities can issue tax receipts.") {
        registered.value = it
    }
    if (registered.value) {
        FormField(f, "charityNumber", country.taxIdName, fieldErrors.value, hint = country.taxIdExample)
    }
}

/** The person registering: name, title, email, password, and that they may act for it. */
@Composable
internal fun YouFields(
    f: MutableMap<String, String>, fieldErrors: State<Set<String>>, emailTaken: State<Boolean>,
    authorized: MutableState<Boolean>
) {
    val e = fieldErrors.value
    FormField(f, "repName", "Your name", e)
    FormField(f, "repTitle", "Your role", e, hint = "Treasurer")
    // An explicit error passed to FormField takes precedence over the generic marker. A taken
    // email therefore shows this longer hint even if "repEmail" is also among the error keys.
    FormField(
        f, "repEmail", Strings.EMAIL, e, KeyboardType.Email,
        error = if (emailTaken.value) "That email already has an account. Sign in or reset your password." else null
    )
    FormField(f, "password", "Password", e, KeyboardType.Password, secret = true, hint = "At least 12 characters")
    FormToggle("I may register this organization", authorized.value, "You act for it, and agree to the terms.") {
        authorized.value = it
    }
    // The toggle has no error slot, so an "authorized" error key is shown as a separate line under
    // it.
    if ("authorized" in e) Text("Please confirm this.", color = colors.err, style = sans(14))
}

/** One question and its answer on the support page. */
@Composable
internal fun FaqContent(faq: LegalFaq) {
    // The question is drawn in bold above the answer, which is in the muted color.
    Text(faq.q, style = sans(17, FontWeight.Bold), color = colors.ink)
    Text(faq.a, style = sans(16), color = colors.muted)
}
