package ca.elrilia.app

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Draws a link as a square black-on-white QR code bitmap, [px] pixels a side (ZXing makes the matrix). */
object QRImage {
    fun make(url: String, px: Int): Bitmap {
        // No margin: the screens add their own white quiet zone around the image.
        val m = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 0))
        val pixels = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, m.width, 0, 0, m.width, m.height) }
    }
}
