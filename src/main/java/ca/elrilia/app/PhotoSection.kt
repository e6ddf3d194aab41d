/*
 * Shows the current photo cropped into a rounded 180dp banner, with buttons to pick a new image or
 * remove the current one. Picking only launches the image picker, and the chosen Uri goes to the
 * callback registered with the launcher. Removal goes through runAboutPageAction with the shared
 * busy, error and note states, and stores the page that setAboutPhoto(null) returns into data.
 */
package ca.elrilia.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.PhotoSection(
    photo: Bitmap?,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    session: AdminSession,
    data: MutableState<AboutPageData?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    note: MutableState<String?>,
) {
    photo?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Your photo",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)),
        )
    }
    // The label depends only on whether a photo is shown, and the picker is limited to any image
    // MIME type.
    Tap(if (photo == null) "Choose a photo" else "Change photo") {
        picker.launch("image/*")
    }
    if (photo != null) {
        Tap("Remove photo", colors.err) {
            runAboutPageAction(scope, busy, error, note, session) { api ->
                data.value = api.setAboutPhoto(null)
            }
        }
    }
}
