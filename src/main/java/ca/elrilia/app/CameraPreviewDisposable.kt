package ca.elrilia.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class CameraPreviewDisposable(
    private val executor: ExecutorService,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition; releases the executor and the scanner.
     */
    override fun dispose() {
        executor.shutdown()
        scanner.close()
    }
}
