/*
 * Shows a full-screen dialog that downloads a PDF receipt, renders every page to a bitmap and lets
 * the user share the downloaded file. PdfViewerDialog runs a LaunchedEffect keyed on the URL that
 * calls downloadPdf, stores the cached file for sharing, then passes it to renderPages at the
 * screen's pixel width. Three remembered states, pages, shareFile and error, drive the body: an
 * error message takes priority, otherwise a spinner shows until the pages arrive, then a scrolling
 * column of page images. Rendering needs the finished download, and Share does nothing until the
 * file is stored.
 */
package ca.elrilia.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the PDF at [url] into the cache's "shared" folder, so it can be
 * rendered with [PdfRenderer] and shared through the FileProvider.
 */
private suspend fun downloadPdf(ctx: Context, url: String): File =
    withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        try {
            // Reading responseCode sends the request, so connection failures surface here as
            // IOException; statuses outside 200..299 become a user-facing ChurchApiException.
            if (conn.responseCode !in 200..299) throw ChurchApiException(false, "This receipt couldn't be opened right now.")
            val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
            // The name comes from the URL's hash read as unsigned, so reopening the same URL
            // overwrites the same cache file; a hashCode of -1 gives "receipt-4294967295.pdf".
            val file = File(dir, "receipt-${url.hashCode().toUInt()}.pdf")
            // Both streams are closed by use once the body has been copied, even if the copy
            // fails.
            conn.inputStream.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
            file
        } catch (e: IOException) {
            // Connection and copy failures are replaced with a connectivity message for the dialog
            // to show.
            throw ChurchApiException(false, "Couldn't reach Elrilia. Check your connection and try again.")
        } finally {
            // Runs on success and on every failure path, releasing the connection.
            conn.disconnect()
        }
    }

/**
 * Opens the file read-only and renders the pages in order, holding every bitmap in memory at once.
 * Each page is closed before the next one opens, as PdfRenderer allows only one open page at a
 * time, and the renderer and descriptor are closed before the list is returned.
 */
private suspend fun renderPages(file: File, widthPx: Int): List<Bitmap> = withContext(Dispatchers.IO) {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            (0 until renderer.pageCount).map { i ->
                renderer.openPage(i).use { page ->
                    // Scale each page to the requested width, keeping its aspect ratio.
                    val height = (widthPx.toFloat() / page.width * page.height).toInt()
                    // For a width of 1080 and a 612×792 page, the height is (1080 / 612 ×
                    // 792).toInt() = 1397.
                    Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                        bitmap.eraseColor(0xFFFFFFFF.toInt())
                        // With a null clip and a null transform, the page is scaled to fill the
                        // whole bitmap.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
}

@Composable
fun PdfViewerDialog(url: String, title: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Null means still loading, and the body shows a spinner.
    var pages by remember { mutableStateOf<List<Bitmap>?>(null) }
    var shareFile by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // The blocking download and rendering run on Dispatchers.IO inside
    // downloadPdf/renderPages.
    LaunchedEffect(url) {
        try {
            val file = downloadPdf(ctx, url)
            // Stored before rendering, so Share is enabled even while rendering runs or if it
            // fails.
            shareFile = file
            pages = renderPages(file, ctx.resources.displayMetrics.widthPixels)
        } catch (e: Exception) {
            // Any exception, from either the download or the rendering, lands here; a fallback is
            // used when it has no message.
            error = e.message ?: "This receipt couldn't be opened."
        }
    }

    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.paper).statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Close", Modifier.clickableNoRipple(onClose).padding(vertical = 6.dp), color = colors.brand, style = sans(17, FontWeight.Bold))
                Text(title, color = colors.ink, style = sans(17, FontWeight.Bold))
                Text(
                    "Share",
                    Modifier.clickableNoRipple {
                        val f = shareFile
                        if (f != null) {
                            // getUriForFile throws unless a FileProvider with this authority
                            // covers the cache "shared" folder.
                            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
                            // The read grant lets the receiving app open the content URI.
                            val intent = Intent(Intent.ACTION_SEND)
                                .setType("application/pdf")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // The new-task flag allows starting the chooser from a context that is
                            // not an Activity.
                            ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }.padding(vertical = 6.dp),
                    color = if (shareFile != null) colors.brand else colors.muted,
                    style = sans(17, FontWeight.Bold),
                )
            }
            when {
                // Checked first because pages stays null after a failure, which would otherwise
                // leave the spinner showing.
                error != null -> Text(error!!, Modifier.padding(16.dp), color = colors.err, style = sans(16))
                pages == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = colors.brand) }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // pages is non-null here because the branch above handles null.
                    itemsIndexed(pages!!) { _, page ->
                        Image(page.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
