/*
 * Admin screen for listing, creating, opening and switching off QR codes through an AdminSession.
 * CodesScreen keeps the code list, error text, busy flag and selected code in remembered state.
 * loadCodes and createCode write into that state, and choosing a code replaces the whole list with
 * CodeDetailScreen. The detail view shows a printable QR image for non-screen codes, which can be
 * shared as a PNG. For "screen" codes it can open LiveScreen, which polls the server for the
 * rotating URL and redraws the QR above a countdown bar while keeping the display awake.
 */
package ca.elrilia.app

import android.content.Intent
import android.graphics.Bitmap
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CodesScreen(session: AdminSession) {
    // Coroutines started from click handlers run in this scope, so they are cancelled when
    // CodesScreen leaves composition.
    val scope = rememberCoroutineScope()
    // The list starts empty and stays empty until the first successful load.
    val codes = remember { mutableStateOf(emptyList<Code>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null value swaps the list for the detail view of that code.
    val showing = remember { mutableStateOf<Code?>(null) }
    // Set before and cleared after a create call, so a second create tap does nothing while one is
    // running.
    val busy = remember { mutableStateOf(false) }

    // This effect sits before the early return, so it stays composed while a detail is open.
    // Closing the detail therefore does not reload the list.
    LaunchedEffect(Unit) { loadCodes(session, codes, error) }

    // Read into a local so the null check smart-casts before it is passed on.
    val selected = showing.value
    if (selected != null) {
        CodeDetailScreen(session, selected) { showing.value = null }
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.paper)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("QR codes", color = colors.ink, style = serif(28, FontWeight.SemiBold))
        error.value?.let { Text(it, color = colors.err, style = sans(15)) }

        SecondaryButton("New live screen") {
            // The kind string is sent to the server and also chooses the row icon and the detail
            // layout below.
            createCode(scope, busy, session, codes, error, showing, "screen", "Lobby screen")
        }
        SecondaryButton("New newsletter code for this week") {
            createCode(
                scope,
                busy,
                session,
                codes,
                error,
                showing,
                "bulletin",
                "Newsletter, ${LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}",
            )
        }
        Text(
            "Live screen codes change every 30 seconds. A new newsletter code switches off last week's.",
            color = colors.muted,
            style = sans(14),
        )

        Text("Active codes", color = colors.muted, style = sans(15, FontWeight.Bold))
        // Also shown before the first load finishes and after a failed first load.
        if (codes.value.isEmpty()) Text("No active codes yet.", color = colors.muted, style = sans(17))
        codes.value.forEach { code ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.surface)
                    .clickableNoRipple { showing.value = code }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Any kind other than "screen" or "bulletin" falls back to the Description icon.
                Icon(
                    when (code.kind) {
                        "screen" -> Icons.Filled.Tv
                        "bulletin" -> Icons.Filled.Article
                        else -> Icons.Filled.Description
                    },
                    contentDescription = null,
                    modifier = Modifier.width(28.dp),
                    tint = colors.brand,
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(code.label, color = colors.ink, style = sans(17, FontWeight.Bold))
                    // Screen codes have no fixed word to show, so the row shows a fixed caption
                    // instead.
                    Text(if (code.kind == "screen") "Live screen" else code.word, color = colors.muted, style = mono(13))
                }
                Text(
                    "Switch off",
                    Modifier
                        .clickableNoRipple {
                            // The list and error state are passed along so the switch-off call can
                            // refresh them.
                            scope.launch { revokeAndReload(session, code, codes, error) }
                        }
                        .padding(8.dp),
                    color = colors.err,
                    style = sans(14, FontWeight.Bold),
                )
            }
        }
    }
}

/**
 * On success the list is replaced and the error cleared. On failure the previous list stays and
 * the error becomes the exception message; a null message hides the error text again.
 */
internal suspend fun loadCodes(
    session: AdminSession,
    codes: MutableState<List<Code>>,
    error: MutableState<String?>,
) {
    try {
        codes.value = session.call { it.codes() }
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    }
}

/**
 * Creates a code, reloads the list and opens the new code in the detail view. The new code is
 * matched by the returned id; if the reloaded list lacks that id, showing becomes null. loadCodes
 * catches its own errors, so a failed reload never reaches the catch below.
 */
private fun createCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    session: AdminSession,
    codes: MutableState<List<Code>>,
    error: MutableState<String?>,
    showing: MutableState<Code?>,
    kind: String,
    label: String,
) {
    if (busy.value) return
    // Set synchronously before launching, so a second tap in the same frame sees busy and returns.
    busy.value = true
    scope.launch {
        try {
            val id = session.call { it.createCode(kind, label) }
            loadCodes(session, codes, error)
            showing.value = codes.value.firstOrNull { it.id == id }
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Runs on success and failure alike, so the create buttons never stay blocked.
            busy.value = false
        }
    }
}

@Composable
private fun CodeDetailScreen(session: AdminSession, code: Code, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // This flag is local to the detail view, so leaving and reopening a code starts back in the
    // non-live view.
    val liveMode = remember { mutableStateOf(false) }

    if (liveMode.value) {
        LiveScreen(session, code) { liveMode.value = false }
        return
    }

    // Registered only when not in live mode, so while LiveScreen is shown its own back handler
    // closes it instead of the detail.
    BackHandler { onClose() }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.paper)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Back", Modifier.align(Alignment.Start).clickableNoRipple { onClose() }.padding(vertical = 6.dp), color = colors.brand, style = sans(17, FontWeight.Bold))
        Text(code.label, color = colors.ink, style = serif(26, FontWeight.SemiBold))

        if (code.kind == "screen") {
            Text(
                "Show this on a lobby TV, projector or this tablet. The code changes every 30 seconds.",
                color = colors.muted,
                textAlign = TextAlign.Center,
                style = sans(16),
            )
            PrimaryButton("Show on this device") { liveMode.value = true }
            // The share button appears only when the code has a display URL.
            code.displayUrl?.let { url ->
                SecondaryButton("Share screen link") {
                    // The chooser gets NEW_TASK so it can start even if the context is not an
                    // Activity.
                    ctx.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
                            null,
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        } else {
            val url = code.printUrl
            // A non-screen code without a print URL shows only the back link and its label.
            if (url != null) {
                // Keyed on the URL, so the 768 px bitmap is rebuilt only when the URL changes, not
                // on each recomposition.
                val bitmap = remember(url) { QRImage.make(url, 768) }
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "QR code for ${code.label}",
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .padding(16.dp),
                    filterQuality = FilterQuality.None,
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Code word", color = colors.muted, style = sans(14))
                    Text(code.word, color = colors.ink, style = serif(30, FontWeight.SemiBold).copy(letterSpacing = 4.sp))
                }
                Text(
                    "Works only through the Elrilia scanner, so print it with a note: \"Scan with the Elrilia app\".",
                    color = colors.muted,
                    textAlign = TextAlign.Center,
                    style = sans(15),
                )
                PrimaryButton("Share QR image") {
                    // Each share overwrites the same file in the cache's "shared" folder.
                    val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
                    val file = File(dir, "elrilia-qr.png")
                    // PNG is lossless, so the quality value of 100 is ignored.
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    // getUriForFile throws unless a FileProvider with this authority is configured
                    // to expose this cache path.
                    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
                    ctx.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("image/png")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            null,
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }
}

@Composable
fun LiveScreen(session: AdminSession, code: Code, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val url = remember { mutableStateOf<String?>(null) }
    // nextAt and now start equal, so the progress bar reads 0 until the first fetch sets a
    // deadline.
    val nextAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val off = remember { mutableStateOf(false) }

    BackHandler { onClose() }
    // The window stays awake for as long as LiveScreen is composed. The value returned by
    // ClearWindowFlags serves as this effect's dispose result.
    DisposableEffect(Unit) {
        val window = ctx.findActivity()?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearWindowFlags(window)
    }

    // Countdown ticker.
    LaunchedEffect(Unit) {
        // Updates the time every 250 ms, which recomposes the progress bar so it drains smoothly.
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(250)
        }
    }
    // Fetch/refresh loop.
    LaunchedEffect(code.id) {
        // Without a display key the loop never starts, and the spinner stays on screen.
        val key = code.displayKey ?: return@LaunchedEffect
        while (true) {
            try {
                val live = session.api.liveCode(code.id, key)
                url.value = live.url
                off.value = false
                // For example, with nextInMs = 12000 the deadline is 12 s from now, and the next
                // fetch waits 12200 ms. The extra 200 ms lets the server's rotation happen before
                // the next fetch.
                nextAt.longValue = System.currentTimeMillis() + live.nextInMs
                delay(live.nextInMs + 200L)
            } catch (e: Exception) {
                // Any failure shows the switched-off message and retries every 10 s. A later
                // success clears the flag, and the last URL is kept meanwhile.
                off.value = true
                delay(10_000)
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.paper)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Text("SCAN TO GIVE", color = colors.muted, style = mono(18).copy(letterSpacing = 3.sp))
        val current = url.value
        // The off message takes precedence even when a URL was already loaded.
        if (off.value) {
            Text("This screen code was switched off.", color = colors.err, style = serif(28))
        } else if (current != null) {
            val bitmap = remember(current) { QRImage.make(current, 1024) }
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Giving QR code",
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .padding(24.dp),
                filterQuality = FilterQuality.None,
            )
            // The bar shows the remaining time over 30 s. For example, 15000 ms left gives 0.5.
            // The value is clamped to 0 once the deadline passes and to 1 if nextInMs exceeds 30
            // s.
            LinearProgressIndicator(
                progress = { ((nextAt.longValue - now.longValue) / 30_000f).coerceIn(0f, 1f) },
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                color = colors.brand,
            )
        } else {
            CircularProgressIndicator(color = colors.brand)
        }
        Text(
            "The code changes every 30 seconds. Photos of this screen won't work.",
            color = colors.muted,
            textAlign = TextAlign.Center,
            style = sans(20),
        )
        SecondaryButton("Done") { onClose() }
    }
}
