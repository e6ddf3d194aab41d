/*
 * Hands a Compose DisposableEffect a cleanup that lets the screen sleep again once the effect
 * leaves composition.
 */
package ca.elrilia.app

import android.view.Window

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Clears FLAG_KEEP_SCREEN_ON from the window when disposed. */
class ClearWindowFlags(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // With a null window, disposal does nothing.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
