package ca.elrilia.app

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read a picked photo off the UI path and shrink it. Null when the photo can't be read. */
internal suspend fun readPhotoBytes(ctx: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    // A null stream yields null, and the whole photo is read into memory before shrinking.
    val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
    shrinkPhoto(raw)
}
