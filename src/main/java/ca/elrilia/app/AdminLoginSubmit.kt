/*
 * Shows the admin sign-in form, or swaps it for the forgot-password, registration or legal page
 * chosen by a remembered page key. The button launches adminLoginSubmit in a coroutine tied to the
 * composition. It shares the email, password, error and busy state holders, so the screen redraws
 * when the call finishes.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Sign in to the admin app with the organization account's email and password. */
@Composable
fun AdminLoginScreen(session: AdminSession) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The forgot, register and legal pages open in place of the form, and Back returns to it.
    val page = remember { mutableStateOf<String?>(null) }
    // Each listed page key returns early, so only that page is drawn, and its back callback resets
    // the key; null or any other value falls through to the form.
    when (page.value) {
        "forgot" -> return ForgotPasswordScreen(session, email.value.trim()) { page.value = null }
        "register" -> return RegisterOrgScreen(session) { page.value = null }
        "privacy", "support" -> return LegalScreen(page.value == "support") { page.value = null }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Sign in", style = serif(32, FontWeight.SemiBold), color = colors.ink)
        Text("Use your organization's account to see gifts, codes and events.", style = sans(16), color = colors.muted)
        Field(email.value, { email.value = it }, "Email", KeyboardType.Email)
        Field(password.value, { password.value = it }, "Password", KeyboardType.Password, secret = true)
        error.value?.let { Text(it, color = colors.err, style = sans(16)) }
        // Enabled only while idle, with an email containing @ and a nonempty password, so "a@b"
        // with "x" passes.
        PrimaryButton(
            if (busy.value) "Signing in" else "Sign in",
            enabled = !busy.value && email.value.contains("@") && password.value.isNotEmpty(),
        ) {
            // Setting busy first disables and relabels the button before the coroutine runs;
            // clearing error hides a message left by an earlier attempt.
            busy.value = true; error.value = null
            scope.launch { adminLoginSubmit(session, email, password, error, busy) }
        }
        Tap("Forgot your password?") { page.value = "forgot" }
        Tap("Register your organization") { page.value = "register" }
        Tap("Privacy", colors.muted) { page.value = "privacy" }
        Tap("Support", colors.muted) { page.value = "support" }
    }
}

/**
 * The finally block resets busy after success or failure, so the button comes back; only a thrown
 * exception fills error, and its message may be null.
 */
private suspend fun adminLoginSubmit(
    session: AdminSession,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        session.signIn(email.value.trim(), password.value)
    } catch (e: Exception) {
        error.value = e.message
    } finally { busy.value = false }
}
