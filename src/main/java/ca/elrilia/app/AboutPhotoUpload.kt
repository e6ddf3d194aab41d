package ca.elrilia.app

import androidx.compose.runtime.MutableState

/** Upload the About page photo and show the page data the server returns. */
internal suspend fun ChurchApi.uploadAboutPhoto(jpeg: ByteArray, data: MutableState<AboutPageData?>) {
    // The page data is replaced only after the server returns, so a failed upload leaves the old
    // data shown.
    data.value = setAboutPhoto(jpeg = jpeg)
}
