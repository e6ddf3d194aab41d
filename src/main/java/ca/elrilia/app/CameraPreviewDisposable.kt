package ca.elrilia.app

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class CameraPreviewDisposable(
    private val context: Context,
    private val executor: ExecutorService,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition; stops the camera, which stays bound to the
     * activity's lifecycle otherwise, and releases the executor and the scanner.
     */
    override fun dispose() {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({ providerFuture.get().unbindAll() }, ContextCompat.getMainExecutor(context))
        executor.shutdown()
        scanner.close()
    }
}
