package ca.elrilia.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Handle the photo the admin picked: read it, and on success upload it via [uploadAboutPhoto]. */
internal suspend fun handlePickedPhoto(
    ctx: Context,
    uri: Uri,
    error: MutableState<String?>,
    data: MutableState<AboutPageData?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    session: AdminSession,
) {
    // The photo is read before any page action starts, so an unreadable photo only sets the error
    // and never reaches the server.
    val jpeg = readPhotoBytes(ctx, uri) ?: run {
        error.value = "That photo could not be read."
        return
    }
    runAboutPageAction(scope, busy, error, note, session) { api ->
        api.uploadAboutPhoto(jpeg, data)
    }
}
