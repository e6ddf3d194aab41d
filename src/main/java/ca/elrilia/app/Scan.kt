/*
 * Reads a giving QR code from the back camera through CameraX and ML Kit, or takes a typed link,
 * and turns it into a Verdict shown full screen. ScanScreen owns the state: each raw value from
 * CameraPreview or TypeCodeScreen goes through its local check, which tries Api.precheck first and
 * calls Api.verify only when the precheck returns null, while a thrown error raises the
 * unreachable warning. While a verdict is set, ScanScreen shows only VerdictScreen, and closing it
 * clears the verdict so the scanner is composed again. VerdictScreen saves a genuine church to the
 * store and can open GiveScreen.
 */
package ca.elrilia.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scan a giving QR code with the camera, or type its link, and check with
 * Elrilia whether it is genuine before giving.
 */

@Composable
fun ScanScreen(store: ChurchStore) {
    val context = LocalContext.current
    // Starts from the permission already granted, so the request below is launched only when the
    // camera is not yet allowed; the launcher's result then updates it.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCamera = granted }

    // Keyed on Unit, so the request runs once when ScanScreen enters composition, not on every
    // recomposition or after a verdict closes.
    LaunchedEffect(Unit) {
        if (!hasCamera) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Null shows the scanner; any value replaces the whole screen with VerdictScreen.
    var verdict by remember { mutableStateOf<Verdict?>(null) }
    // Gates check so that reads arriving while a check is pending are dropped, since the camera
    // can report the same code on many frames in a row.
    var busy by remember { mutableStateOf(false) }
    var unreachable by remember { mutableStateOf(false) }
    var typing by remember { mutableStateOf(false) }
    // Time in milliseconds of the latest camera read.
    var lastReadAt by remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()

    // busy is set before the coroutine starts, so a second read in the same frame returns at once.
    // On failure the verdict stays null, so the scanner stays up with the warning, and the next
    // read retries.
    fun check(raw: String) {
        if (busy) return
        busy = true
        unreachable = false

        scope.launch {
            // A verdict the offline precheck can give needs no network.
            Api.precheck(raw)?.let {
                verdict = it
                busy = false
                return@launch
            }

            // Otherwise ask the server.
            try {
                // A returned verdict replaces the scanner on the next recomposition.
                verdict = Api.verify(raw)
            } catch (e: Throwable) {
                unreachable = true
            }
            // Cleared on both the success and failure paths, so the next read can be checked.
            busy = false
        }
    }

    // The effect restarts whenever either key changes, cancelling a pending delay. Example: a read
    // at time T fails; the effect waits 1000 ms and, if no read has come since, T + 1000 minus T
    // is at least 1000, so the warning clears. A read at T + 600 restarts the wait instead.
    LaunchedEffect(unreachable, lastReadAt) {
        // Clear the unreachable warning once no code has been read for a moment. A zero read time
        // means no camera read: the warning for a typed code stays.
        if (unreachable && lastReadAt != 0L) {
            delay(UNREACHABLE_RESET_MS)
            // Measured from the latest read, so the warning clears only after a full quiet second.
            if (System.currentTimeMillis() - lastReadAt >= UNREACHABLE_RESET_MS) {
                unreachable = false
            }
        }
    }

    // The early return skips the scanner layout and the typing overlay, so CameraPreview leaves
    // composition while a verdict is shown.
    verdict?.let { shown ->
        VerdictScreen(shown, store) {
            // With the verdict cleared, a fresh CameraPreview is composed and binds the camera
            // again.
            verdict = null
            // A zero read time: no camera read since this verdict.
            lastReadAt = 0L
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // weight(1f) gives the camera box the height left over by the button and text below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Chooses between the live preview and a prompt to grant the permission.
            if (hasCamera) {
                CameraPreview(
                    onCode = { raw ->
                        lastReadAt = System.currentTimeMillis()
                        check(raw)
                    },
                )
                // Shows progress while a check is pending.
                Text(
                    text = if (busy) "Checking the code" else "Point at the giving QR code",
                    color = Color.White,
                    style = sans(16, weight = FontWeight.Bold),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            } else {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "The camera is off, so scanning isn't available.",
                        style = sans(17),
                        color = Color.White,
                    )
                    // Launches the same request again; its result goes to the launcher callback
                    // above.
                    SecondaryButton("Allow the camera to scan") {
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            }
        }

        // Opens the typing overlay drawn after this Column.
        SecondaryButton("Can't scan? Type the code link") { typing = true }

        // Warn when the code couldn't be checked; otherwise explain the check.
        if (unreachable) {
            Text(
                "Couldn't reach Elrilia to check this code. Don't pay until it can be checked.",
                style = sans(16, weight = FontWeight.Bold),
                color = colors.err,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.errBg)
                    .padding(14.dp),
            )
        } else {
            Text(
                "We check every code before you give. If it isn't genuine, you'll see a red warning.",
                style = sans(15),
                color = colors.muted,
            )
        }
    }

    // Drawn after the Column so it covers the scanner; it has its own full-size background.
    if (typing) {
        TypeCodeScreen(onClose = { typing = false }) { raw ->
            typing = false
            // Reset before check, so an earlier camera read's time can't start the timer that
            // clears this typed link's warning.
            lastReadAt = 0L
            check(raw)
        }
    }
}

/**
 * Shows the back camera full size and runs every frame through an ML Kit scanner limited to QR
 * codes, handing the first raw value found to onCode on the main thread.
 */
@Composable
fun CameraPreview(onCode: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One background thread, so frames are analysed off the main thread and one at a time;
    // remembered, so the same thread serves every recomposition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Restricted to QR codes, so other barcode formats are not reported.
    val scanner = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }

    // Always call the latest callback: the camera binds once, but the callback
    // can have changed since it was set up.
    val currentCallback = rememberUpdatedState(onCode)

    // Runs once when CameraPreview enters composition; the effect it returns is disposed when
    // CameraPreview leaves, for example while a verdict is shown.
    DisposableEffect(Unit) {
        CameraPreviewDisposable(context, executor, scanner)
    }

    // The factory runs once when the view is created; the provider listener then runs on the main
    // executor.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            val previewView = PreviewView(ctx)
            val providerFuture = ProcessCameraProvider.getInstance(ctx)
            providerFuture.addListener(
                {
                    // get() runs only in the listener, after the future has completed, so it does
                    // not block the main thread.
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    // KEEP_ONLY_LATEST drops frames that arrive while the analyser is busy, so
                    // scanning never lags behind the camera.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    // Each frame must be closed before CameraX delivers the next one. Closing is
                    // left to the completion listener so the media image stays valid while ML Kit
                    // processes it asynchronously, whether that succeeds or fails.
                    analysis.setAnalyzer(executor) { imageProxy: ImageProxy ->
                        val media = imageProxy.image
                        // A frame without a media image cannot be scanned, so it is closed and
                        // skipped.
                        if (media == null) {
                            imageProxy.close()
                            return@setAnalyzer
                        }
                        // Passing the frame's rotation lets ML Kit read the code upright whatever
                        // the sensor orientation.
                        val image = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
                        scanner.process(image)
                            .addOnSuccessListener { codes ->
                                // Pass on the first code with a raw value, unfiltered;
                                // the check decides whether it is genuine.
                                val raw = codes.firstNotNullOfOrNull { it.rawValue }
                                // Posted through the view so the callback, which writes Compose
                                // state and launches a coroutine, runs on the main thread.
                                if (raw != null) previewView.post { currentCallback.value(raw) }
                            }
                            .addOnCompleteListener { imageProxy.close() }
                    }
                    // Removes any use cases bound earlier, such as those of a previous
                    // CameraPreview, before binding this preview and analysis to the lifecycle
                    // owner.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                },
                ContextCompat.getMainExecutor(context),
            )
            previewView
        },
    )
}

/** Paste or type a code link to check it, for a card the camera can't read. */
@Composable
fun TypeCodeScreen(onClose: () -> Unit, onSubmit: (String) -> Unit) {
    // Starts empty each time the overlay opens, since the overlay leaves composition when closed.
    var text by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.paper)
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Plain text acting as the close button.
        Text(
            "Close",
            style = sans(17, weight = FontWeight.Bold),
            color = colors.brand,
            modifier = Modifier.clickableNoRipple(onClose).padding(vertical = 8.dp),
        )
        Text("Paste or type the code's link to check it.", style = sans(17), color = colors.ink)
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface)
                .border(BorderStroke(1.5.dp, colors.line), RoundedCornerShape(12.dp))
                .padding(16.dp),
            textStyle = sans(18).copy(color = colors.ink),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { if (text.isNotBlank()) onSubmit(text.trim()) }),
            singleLine = true,
            cursorBrush = SolidColor(colors.brand),
            decorationBox = { inner ->
                if (text.isEmpty()) Text("https://", style = sans(18), color = colors.muted)
                inner()
            },
        )
        // Enabled by the same non-blank rule as the keyboard's Go action.
        PrimaryButton(text = "Check code", enabled = text.isNotBlank()) { onSubmit(text.trim()) }
    }
}

/**
 * Genuine or not, in plain language, with the action that fits: give or save
 * for a genuine code, a warning for one that isn't. A failed check tints the
 * screen red.
 */
@Composable
fun VerdictScreen(verdict: Verdict, store: ChurchStore, onClose: () -> Unit) {
    // Non-null only for a genuine verdict; used to read the saved state.
    val genuine = verdict as? Verdict.Genuine
    // The genuine verdict whose giving page is open.
    var giving by remember { mutableStateOf<Verdict.Genuine?>(null) }

    // While a giving page is open it replaces this screen, and the back handler below is not
    // registered. Closing it also calls onClose, so the user returns to the scanner, not to this
    // verdict.
    if (giving != null) {
        GiveScreen(church = giving!!.church, giveUrl = giving!!.giveUrl) {
            giving = null
            onClose()
        }
        return
    }

    // A failed check adds a red tint at 35% opacity over the paper background.
    val fail = verdict is Verdict.NotGenuine
    // Read from the store once per verdict, since ScanScreen removes this screen when the verdict
    // clears; a verdict that isn't genuine starts false and never shows the save button.
    var isSaved by remember { mutableStateOf(genuine?.let { store.isSaved(it.church) } ?: false) }

    // System back closes the verdict.
    BackHandler(onBack = onClose)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.paper)
            .background(if (fail) colors.errBg.copy(alpha = 0.35f) else Color.Transparent)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Each branch draws the content and actions for one kind of verdict.
        when (verdict) {
            is Verdict.Genuine -> {
                val church = verdict.church
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.Verified, null, tint = colors.verified)
                    Text(
                        "Genuine code",
                        style = sans(17, weight = FontWeight.Bold),
                        color = colors.verified,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The seal takes the church's brand colour, parsed from its stored text.
                    Seal(church.name, parseHex(church.brandColor), size = 56.dp)
                    Column {
                        Text(church.name, style = serif(26, weight = FontWeight.SemiBold), color = colors.ink)
                        Text("${church.city}, ${church.province}", style = sans(15), color = colors.muted)
                    }
                }

                // This code's word, in a dashed box, to check against the word
                // printed beside the QR.
                val dash = colors.line
                // The dash pattern is 18 px drawn and 12 px skipped, in pixels rather than dp.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .drawBehind {
                            drawRoundRect(
                                color = dash,
                                cornerRadius = CornerRadius(12.dp.toPx()),
                                style = Stroke(
                                    width = 1.5.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 12f)),
                                ),
                            )
                        }
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("This code's word", style = sans(15), color = colors.muted)
                    Text(
                        verdict.word,
                        style = serif(30, weight = FontWeight.SemiBold).copy(letterSpacing = 4.sp),
                        color = colors.ink,
                    )
                    // An empty label gives the general sentence; otherwise the sentence also says
                    // where the code is printed.
                    Text(
                        if (verdict.label.isEmpty()) {
                            "It should match the word printed next to the code."
                        } else {
                            "Printed on: ${verdict.label}. It should match the word next to the code."
                        },
                        style = sans(15),
                        color = colors.muted,
                    )
                }

                // Saves the church before opening the giving page, so the place stays saved even
                // if giving is abandoned; setting giving switches to GiveScreen on the next
                // recomposition.
                PrimaryButton(text = "Give to ${church.name}") {
                    store.save(church)
                    isSaved = true
                    giving = verdict
                }
                // Hidden once the church is saved, including after Give was tapped.
                if (!isSaved) {
                    SecondaryButton("Save to my places") {
                        store.save(church)
                        isSaved = true
                    }
                }
            }

            is Verdict.NotGenuine -> {
                // No give or save action is offered here; only closing is offered.
                Icon(Icons.Filled.Cancel, null, tint = colors.err, modifier = Modifier.size(44.dp))
                Text(
                    "Don't pay with this code",
                    style = serif(30, weight = FontWeight.SemiBold),
                    color = colors.ink,
                )
                Text(verdict.reason.explanation, style = sans(18), color = colors.ink)
                Text(
                    "Please tell a volunteer or staff member. If you want to give, use a place saved in this app or ask them for their official code.",
                    style = sans(16),
                    color = colors.muted,
                )
                SecondaryButton("Close", onClick = onClose)
            }
        }
    }
}

/**
 * The quiet time after the latest camera read before the unreachable warning clears, and the
 * length of each wait.
 */
private const val UNREACHABLE_RESET_MS = 1_000L
