package ca.elrilia.app

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Replaces the current clipboard contents with value as unstyled text.
 */
private fun copyValue(clipboard: ClipboardManager, value: String) {
    clipboard.setText(AnnotatedString(value))
}
