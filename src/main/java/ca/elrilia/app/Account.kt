/*
 * Builds the donor's "My giving" area in Jetpack Compose: a sign-in flow using an emailed code, a
 * list of past gifts with receipts, and a statement for each year with downloads. AccountScreen
 * reads s.step to choose which form to show. Its buttons launch s.sendCode, s.verify and
 * s.deleteAccount on a scope tied to this composition, so those calls are cancelled if the
 * screen leaves composition; Sign out calls s.signOut directly. When the statement is opened,
 * AccountScreen hands the whole screen to StatementScreen. StatementScreen fetches a Statement for
 * the chosen year using the token read from s.token, and keeps its own error and busy state, apart
 * from s.error and s.busy.
 */
package ca.elrilia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.DateFormatSymbols
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Formats cents as an upper-case currency code followed by the amount with two decimals. It
 * divides by 100.0, so fractions are kept: 1999 with "usd" gives "USD 19.99", and 5 gives "USD
 * 0.05". Only total uses it, and only when several currencies appear, so each part names its
 * currency.
 */
fun moneyIso(cents: Int, currency: String): String =
    "${currency.uppercase()} ${"%.2f".format(cents / 100.0)}"

/** A rounded text field; shows [hint] while empty. [onDone] also turns the IME action into "Done". */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType,
    mono: Boolean = false,
    secret: Boolean = false,
    singleLine: Boolean = true,
    minHeight: Dp = Dp.Unspecified,
    // onDone also runs after each change; it decides itself whether the value is complete.
    autoSubmit: Boolean = false,
    onDone: (() -> Unit)? = null
) {
    // The hint is drawn in the decoration box before inner(), so it sits under the cursor and
    // disappears with the first character. A heightIn is added only when minHeight is given;
    // otherwise the field sizes itself. The Done key is requested only when onDone is set, and the
    // key callback uses a safe call, so without a handler the key does nothing.
    BasicTextField(
        value = value,
        onValueChange = { onChange(it); if (autoSubmit) onDone?.invoke() },
        modifier = Modifier.fillMaxWidth()
            .then(if (minHeight != Dp.Unspecified) Modifier.heightIn(min = minHeight) else Modifier)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(BorderStroke(1.5.dp, colors.line), RoundedCornerShape(12.dp))
            .padding(16.dp),
        textStyle = (if (mono) mono(22) else sans(18)).copy(color = colors.ink),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboard,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Default
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = singleLine,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(colors.brand),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(hint, color = colors.muted, style = sans(18))
            inner()
        }
    )
}

/** "My giving": sign in with an emailed code, no password. Every gift and receipt in one place. */
@Composable
fun AccountScreen(s: AccountState = LocalContext.current.applicationContext.let { remember { AccountState(it) } }) {
    // Scope for the network calls the buttons start; leaving the screen cancels them.
    val scope = rememberCoroutineScope()
    // Both flags are local to this composition and not kept in s. confirmDelete shows the delete
    // dialog and statementOpen swaps in StatementScreen, so both reset when the screen leaves
    // composition.
    var confirmDelete by remember { mutableStateOf(false) }
    var statementOpen by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once on entry. A donor who is already signed in gets s.load()
    // without pressing anything. Later changes to s.step do not rerun it.
    LaunchedEffect(Unit) { if (s.step == AccountState.Step.SignedIn) s.load() }
    // Returning early replaces the whole account screen with the statement, including the delete
    // dialog below. Both the Back text and the system back button call the lambda that clears
    // statementOpen.
    if (statementOpen) {
        StatementScreen(s) { statementOpen = false }
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.paper)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            "My giving", style = sans(17, FontWeight.Bold),
            color = colors.ink, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
        )
        when (s.step) {
            AccountState.Step.Email -> {
                Text(
                    "Every gift and receipt in one place. No password: we email you a sign-in code. You never need an account to give.",
                    style = sans(17), color = colors.muted
                )
                // The button stays disabled until the address contains "@" and no request is in
                // flight; that is the only check made on the address here.
                Field(s.email, { s.email = it }, "Email", KeyboardType.Email)
                PrimaryButton(
                    "Email me a code", enabled = !s.busy && s.email.contains("@"),
                    onClick = { scope.launch { s.sendCode() } }
                )
            }
            AccountState.Step.Code -> {
                Text("We sent a 6-digit code to ${s.email}.", style = sans(17),
                    color = colors.ink)
                // Input is cut down to digits, and to at most six of them, so a pasted "12
                // 34-56x7" becomes "123456". The keyboard's Done key signs in only under the same
                // rule as the button: exactly six digits and not busy. A short code, or a press
                // while busy, starts nothing.
                Field(s.code, { s.code = it.filter(Char::isDigit).take(6) }, "Code",
                    KeyboardType.NumberPassword, mono = true) {
                    if (!s.busy && s.code.length == 6) scope.launch { s.verify() }
                }
                PrimaryButton(
                    "Sign in", enabled = !s.busy && s.code.length == 6,
                    onClick = { scope.launch { s.verify() } }
                )
                // Clears the typed code as well as going back, so an old code is not left in the
                // field for the next email.
                SecondaryButton("Use a different email") { s.step = AccountState.Step.Email; s.code = "" }
            }
            AccountState.Step.SignedIn -> {
                val g = s.giving
                // A spinner shows while giving is null and no error has arrived. Once s.error is
                // set, the spinner goes and the error box at the bottom replaces it. Sign out and
                // Delete stay available either way.
                if (g == null && s.error == null) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = colors.brand)
                }
                if (g != null) {
                    Text("Signed in as ${g.email}", style = sans(16), color = colors.muted)
                    // The statement entry is offered only when there is at least one gift.
                    if (g.items.isNotEmpty()) {
                        SecondaryButton("Statement") { statementOpen = true }
                        Text(
                            "Your giving by year and month. Download it as a PDF, CSV or Excel file.",
                            style = sans(14), color = colors.muted
                        )
                    }
                    Text("Gifts", style = sans(15, FontWeight.Bold),
                        color = colors.muted)
                    if (g.items.isEmpty()) {
                        Text("No gifts yet for ${g.email}. Gifts made with this email appear here.",
                            style = sans(17), color = colors.muted)
                    }
                    // These rows pass true, so receipt links show; the statement's gift list
                    // passes false.
                    g.items.forEach { GiftRow(it, true) }
                }
                SecondaryButton("Sign out") { s.signOut() }
                Text(
                    "Delete my account", style = sans(17, FontWeight.Bold),
                    color = colors.err, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .clickableNoRipple { confirmDelete = true }.padding(12.dp)
                )
            }
        }
        s.error?.let {
            Text(it, style = sans(16), color = colors.err,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(colors.errBg).padding(14.dp))
        }
    }
    // The dialog is closed before deleteAccount is launched, so it cannot be confirmed a second
    // time while the call runs.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton({ confirmDelete = false; scope.launch { s.deleteAccount() } }) { Text("Delete") } },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("Keep") } },
            text = {
                Text(
                    "This removes the saved sign-in for your giving. Church records of the gifts remain, as the law requires, and you can always see giving again by signing back in to this email.",
                    style = sans(17)
                )
            },
            containerColor = colors.surface
        )
    }
}

/**
 * Draws one gift card. The church and the amount share the top row, and the fund and the first ten
 * characters of item.at go below. A Refunded note appears when the gift is flagged. When
 * showReceipt is true and both receipt fields are present, a tappable receipt number opens
 * PdfViewerDialog.
 */
@Composable
private fun GiftRow(item: GivingItem, showReceipt: Boolean) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(colors.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text(item.church, style = sans(17, FontWeight.Bold),
                color = colors.ink, modifier = Modifier.weight(1f))
            Text(money(item.amountCents, item.currency), style = mono(16), color = colors.ink)
        }
        // take(10) cuts longer values to ten characters and leaves shorter ones whole.
        Text("${item.fund} · ${item.at.take(10)}", style = sans(15), color = colors.muted)
        if (item.refunded) {
            Text("Refunded", style = sans(14), color = colors.muted)
        }
        // Both receiptUrl and receiptNumber must be non-null. The viewing flag is remembered
        // inside this branch, so it belongs to this row and is dropped if the receipt fields go
        // away.
        if (showReceipt && item.receiptUrl != null && item.receiptNumber != null) {
            var viewing by remember { mutableStateOf(false) }
            Text(
                "Receipt ${item.receiptNumber}", style = sans(15), color = colors.brand,
                modifier = Modifier.clickableNoRipple { viewing = true }.padding(vertical = 4.dp)
            )
            if (viewing) PdfViewerDialog(item.receiptUrl, "Receipt ${item.receiptNumber}") { viewing = false }
        }
    }
}

/** Totals as "CAD 40.00 + USD 25.00". One currency reads like plain money. */
private fun total(t: List<MoneyTotal>): String =
    if (t.isEmpty()) money(0, "CAD")
    else t.joinToString(" + ") { if (t.size > 1) moneyIso(it.cents, it.currency) else money(it.cents, it.currency) }

/**
 * Uses the singular only for exactly one: 0 gives "0 gifts" and 2 gives "2 gifts".
 */
private fun gifts(n: Int) = if (n == 1) "1 gift" else "$n gifts"

/** The per-year statement: year picker, monthly totals, and the downloadable forms. */
@Composable
fun StatementScreen(s: AccountState, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both statement and year start as null, so the first fetch sends a null year. The heading
    // then shows st.year from the reply, which means the year on screen is whatever the server
    // returned.
    var statement by remember { mutableStateOf<Statement?>(null) }
    var year by remember { mutableStateOf<Int?>(null) }
    // Error and busy are kept as state holders rather than delegated vars, so the same objects can
    // be passed into downloadStatement.
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    // The system back button closes the statement the same way the Back text does.
    BackHandler(onBack = onClose)
    // Reruns whenever year changes, so choosing a year from the menu starts a new fetch. Without a
    // token it returns at once and fetches nothing. The old statement stays on screen until the
    // new one arrives. A success clears any earlier error; a failure keeps the last statement and
    // shows s.message(e). A fetch cancelled by the next year, or by leaving, shows nothing.
    LaunchedEffect(year) {
        val token = s.token.read() ?: return@LaunchedEffect
        try {
            statement = DonorApi.statement(token, year); errorState.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { errorState.value = s.message(e) }
    }

    val st = statement
    Column(
        modifier = Modifier.fillMaxSize().background(colors.paper)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Back", style = sans(17, FontWeight.Bold),
            color = colors.brand,
            modifier = Modifier.clickableNoRipple { onClose() }.padding(vertical = 6.dp))
        Text("Statement", style = serif(30, FontWeight.SemiBold),
            color = colors.ink)

        // The spinner shows only before the first statement arrives and while no error is set; a
        // later year change keeps the old statement visible instead.
        if (st == null && errorState.value == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally), color = colors.brand
            )
        }

        if (st != null) {
            // Year picker: only when there is more than one year of giving.
            if (st.years.size > 1) {
                Box {
                    Text(
                        "Year: ${st.year}", style = sans(17, FontWeight.Bold), color = colors.brand,
                        modifier = Modifier.clickableNoRipple { menu = true }.padding(vertical = 6.dp)
                    )
                    // Choosing a year closes the menu and sets year, which restarts the
                    // LaunchedEffect above.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        st.years.forEach { y ->
                            DropdownMenuItem(
                                text = { Text(y.toString(), style = sans(17)) },
                                onClick = { menu = false; year = y }
                            )
                        }
                    }
                }
            }

            // Year summary.
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(colors.surface).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Given in ${st.year}", style = sans(15), color = colors.muted)
                // total shows a zero amount in CAD when st.totals is empty, plain money for a
                // single currency, and parts prefixed with their codes for several.
                Text(total(st.totals), style = serif(34), color = colors.ink)
                Text(gifts(st.gifts), style = sans(15), color = colors.muted)
            }

            Text("By month", style = sans(15, FontWeight.Bold),
                color = colors.muted)
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(colors.surface).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // m.month is read as 1 to 12: month 3 maps to index 2 of the default locale's
                // month names. Months with no gifts still get a row, muted, with "-" in place of a
                // total.
                st.months.forEach { m ->
                    val monthName = DateFormatSymbols.getInstance().months[m.month - 1]
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column {
                            Text(
                                monthName, style = sans(17),
                                color = if (m.gifts > 0) colors.ink else colors.muted
                            )
                            if (m.gifts > 0) {
                                Text(gifts(m.gifts), style = sans(14), color = colors.muted)
                            }
                        }
                        Text(
                            if (m.gifts > 0) total(m.totals) else "-",
                            style = mono(15),
                            color = if (m.gifts > 0) colors.ink else colors.muted
                        )
                    }
                }
            }

            // Each button passes its format key to downloadStatement. busyState is checked and set
            // before the launch, so taps made while it is true start nothing. downloadStatement
            // also receives the current st and both state holders.
            listOf("pdf" to "Download PDF", "csv" to "Download CSV", "xlsx" to "Download Excel").forEach {
                (format, label) -> SecondaryButton(label) {
                    if (!busyState.value) { busyState.value = true
                        scope.launch { downloadStatement(s, ctx, st, format, errorState, busyState) } }
                }
            }
            Text(
                "A summary for your own records. For your tax return, use each gift's receipt.",
                style = sans(14), color = colors.muted
            )

            Text("Gifts", style = sans(15, FontWeight.Bold),
                color = colors.muted)
            if (st.items.isEmpty()) {
                Text("No gifts in ${st.year}.", style = sans(17), color = colors.muted)
            }
            // Gifts are shown in the reverse of the statement's order, without receipt links.
            st.items.reversed().forEach { GiftRow(it, false) }
        }

        // Shows errors from fetching and downloading held in errorState, kept apart from s.error
        // on the account screen.
        errorState.value?.let {
            Text(it, style = sans(16), color = colors.err,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(colors.errBg).padding(14.dp))
        }
    }
}
