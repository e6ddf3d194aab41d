/*
 * Gates the event screens behind an email sign-in flow and hosts the account menu above them.
 * SignInGate reads the step and token from an AccountState. Until the step is SignedIn with a
 * stored token, it shows a password form, a send-code form or a six-digit code entry, and each
 * form launches a suspend call in a composition-scoped coroutine that works on that shared state.
 * Once signed in, it builds an EventsClient from the token and passes it, with the state, to its
 * content lambda, under an Account menu for feedback, a password, sign-out and deletion. EventsTab
 * holds one AccountState for its three-way switcher, so Tickets and Hosting share a single
 * sign-in.
 */
package ca.elrilia.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.launch

/**
 * Shows sign-in until the account has a token, then an account menu above [content].
 */
@Composable
fun SignInGate(
    reason: String,
    account: AccountState? = null,
    content: @Composable (client: EventsClient, account: AccountState) -> Unit,
) {
    val context = LocalContext.current
    // When the caller passes no state, one is remembered for this composition from the application
    // context; EventsTab passes its own so both gated parts see the same sign-in.
    val s = account ?: remember { AccountState(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    var passwordSheet by remember { mutableStateOf(false) }

    // The token is read only in the SignedIn step, so any other step, or a SignedIn step whose
    // read gives null, falls through to the sign-in forms below.
    val token = if (s.step == AccountState.Step.SignedIn) s.token.read() else null
    if (token == null) {
        Column(Modifier.fillMaxSize().background(colors.paper)
            .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(reason, style = sans(17), color = colors.muted)
            // The branch order matters: Email with usePassword shows the password form, Email
            // alone shows the send-code form, and every other step is treated as code entry.
            if (s.step == AccountState.Step.Email && s.usePassword) {
                Field(s.email, { s.email = it }, "Email", KeyboardType.Email)
                Field(s.password, { s.password = it }, "Password", KeyboardType.Password, secret = true)
                // Enabled only when nothing is in flight, the email contains "@" and a password is
                // typed; for example "a@b" with "x" is enough to enable it.
                PrimaryButton("Sign in", enabled = !s.busy && s.email.contains("@") && s.password.isNotEmpty()) {
                    scope.launch { signInWithPassword(s) }
                }
                // Switching modes clears the error so a message from one form does not linger on
                // the other.
                SecondaryButton("Email me a code instead") { s.usePassword = false; s.error = null }
            } else if (s.step == AccountState.Step.Email) {
                Field(s.email, { s.email = it }, "Email", KeyboardType.Email)
                PrimaryButton("Email me a code", enabled = !s.busy && s.email.contains("@")) {
                    scope.launch { sendSignInCode(s) }
                }
                SecondaryButton("Use my password instead") { s.usePassword = true; s.error = null }
            } else {
                Text("We sent a 6-digit code to ${s.email}.", style = sans(17), color = colors.ink)
                Field(
                    s.code,
                    { s.code = it.filter(Char::isDigit).take(6) },
                    "Code",
                    KeyboardType.NumberPassword,
                    autoSubmit = true,
                    // Submits on its own once all six digits are in.
                    onDone = {
                        if (!s.busy && s.code.length == 6) {
                            // Uses the same busy and length test as the Sign in button below, so
                            // auto-submit and tapping are held to one rule.
                            scope.launch { verifySignInCode(s) }
                        }
                    },
                )
                PrimaryButton("Sign in", enabled = !s.busy && s.code.length == 6) {
                    scope.launch { verifySignInCode(s) }
                }
                // Clearing the code stops a code typed for the old address from showing once a new
                // one is sent.
                SecondaryButton("Use a different email") { s.step = AccountState.Step.Email; s.code = "" }
            }
            // The error box appears under whichever form is active, in all three branches.
            s.error?.let { e ->
                Text(
                    e,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(colors.errBg).padding(14.dp),
                    color = colors.err,
                    style = sans(16),
                )
            }
        }
        // Returning here keeps the menu, dialog and content out of composition while signed out.
        return
    }

    // While open, the password sheet takes the whole screen.
    if (passwordSheet) {
        // The early return replaces the menu and content for as long as the sheet is open, and
        // closing only flips the flag back.
        PasswordScreen(s) { passwordSheet = false }
        return
    }

    // An "Account" menu at the top right, with the content below it.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        var menu by remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            Box {
                Text("Account",
                    modifier = Modifier.clickableNoRipple { menu = true }.padding(8.dp),
                    color = colors.brand, style = sans(16, FontWeight.Bold),
                )
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("Feedback") },
                        onClick = {
                            menu = false
                            runCatching {
                                // runCatching swallows a failure to start the mail app, such as no
                                // app handling mailto, and NEW_TASK allows starting from a context
                                // that may not be an activity.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_SENDTO,
                                        Uri.parse("mailto:support@app.example?subject=Elrilia%20Events%20feedback"),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        })
                    DropdownMenuItem(text = { Text("Set a password") },
                        onClick = { menu = false; passwordSheet = true })
                    DropdownMenuItem(text = { Text("Sign out") },
                        onClick = { menu = false; s.signOut() })
                    DropdownMenuItem(text = { Text("Delete account") },
                        onClick = { menu = false; confirmDelete = true })
                }
            }
        }
        // An EventsClient is built from the current token whenever this runs, and weight(1f) gives
        // the content all the height left under the menu row.
        Box(Modifier.weight(1f)) { content(EventsClient(token), s) }
    }
    // Deletion is launched only from the dialog's Delete button; dismissing or Cancel just hides
    // the dialog.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { deleteAccount(s) }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            text = { Text("This deletes your account and your hosted events. Your tickets and your bookings' log stay behind, so someone else's refund is never lost.") },
            containerColor = colors.surface,
        )
    }
}

/** Set or change the account password. */
@Composable
fun PasswordScreen(s: AccountState, onClose: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    // This busy flag belongs to the sheet and is separate from the account's own busy flag.
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // Chooses the colour of the result line: verified colour after a save, error colour otherwise.
    var saved by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The system back button closes the sheet.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(colors.paper)
        .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Close",
            modifier = Modifier.clickableNoRipple(onClose).padding(vertical = 6.dp),
            color = colors.brand, style = sans(17, FontWeight.Bold),
        )
        Text("Password", color = colors.ink, style = serif(30, FontWeight.SemiBold))
        Field(current, { current = it }, "Current password", KeyboardType.Password, secret = true)
        Field(new, { new = it }, "New password", KeyboardType.Password, secret = true)
        Text(
            "Optional. Emailed codes keep working too. At least 12 characters; " +
                "your other devices will be signed out. Just signed in with a code? " +
                "Leave the current password empty.",
            color = colors.muted, style = sans(14),
        )
        result?.let {
            Text(it, color = if (saved) colors.verified else colors.err, style = sans(16))
        }
        // The 12-character minimum matches the hint above. The current password may stay empty
        // after a code sign-in.
        PrimaryButton("Save password", enabled = !busy && new.length >= 12) {
            scope.launch {
                // A second check inside the coroutine stops a double tap that launched twice
                // before recomposition disabled the button.
                if (busy) return@launch
                busy = true
                // The call's result is taken apart into a success flag and an optional message
                // that is shown on failure.
                val (ok, error) = settingPassword(0) {
                    setPassword(s, s.password, current, new)
                }
                saved = ok
                // A failure with no message falls back to a generic line.
                result = if (ok) "Done. Use it next time instead of email."
                    else error ?: "That would not save."
                // Fields are cleared only on success, so after a failure the user can fix what
                // they typed.
                if (ok) { current = ""; new = "" }
                busy = false
            }
        }
    }
}

/** The Events tab: Nearby, Tickets and Hosting under one switcher. */
@Composable
fun EventsTab() {
    // Selected part: 0 Nearby, 1 Tickets, 2 Hosting.
    var part by rememberSaveable { mutableStateOf(0) }
    val context = LocalContext.current
    // One AccountState for the whole tab, passed to both SignInGate calls, so signing in on
    // Tickets also signs in Hosting.
    val account = remember { AccountState(context.applicationContext) }

    Column(Modifier.fillMaxSize().background(colors.paper)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(10.dp)).background(colors.sunk).padding(3.dp)
        ) {
            // Each label's index is the value stored in part and compared for the selected
            // highlight.
            listOf("Nearby", "Tickets", "Hosting").forEachIndexed { idx, label ->
                Text(label,
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(if (part == idx) colors.surface else Color.Transparent)
                        .clickableNoRipple { part = idx }
                        .padding(vertical = 8.dp),
                    color = if (part == idx) colors.ink else colors.muted,
                    style = sans(15, FontWeight.Bold),
                    textAlign = TextAlign.Center,
                )
            }
        }
        Box(Modifier.weight(1f)) {
            // Any value other than 0 or 1 falls through to Hosting.
            when (part) {
                0 -> DiscoverScreen()
                // The two gated parts differ only in their reason text and their content screen.
                1 -> SignInGate("Sign in with the email you registered with to see your tickets.", account, content = { e, s -> MyTicketsScreen(e, s) })
                else -> SignInGate("Host a concert, meetup or shared meal. Sign in with your email, no password needed.", account) { e, s -> HostScreen(e, s) }
            }
        }
    }
}
