/*
 * Scans a QR code with the device camera and passes its text to a callback. QrScannerScreen checks
 * or requests camera permission and composes CameraPreview only once permission is granted; a
 * refusal closes the screen. CameraPreview opens the first camera and feeds each preview frame to
 * the ZXing QR reader until one decodes. It shows the frames on a SurfaceView whose lifecycle
 * starts and stops the preview, and the camera is released when CameraPreview leaves composition.
 */
package it.alvatix.authenticator.ui

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import it.alvatix.authenticator.R

/** Full-screen camera preview that hands the first QR it reads to [onResult]. */
@Composable
fun QrScannerScreen(onResult: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The initial value comes from the current permission, so a user who already granted it never
    // sees the prompt.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) granted = true else onClose()
    }
    // Runs once when the screen enters composition and asks only when permission is not yet
    // granted.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The preview is drawn first, so the prompt text and close button stay above it.
        if (granted) CameraPreview(onResult, onClose)
        Text(stringResource(R.string.scan_prompt), color = Color.White, fontSize = 15.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(40.dp))
        IconButton(onClose, Modifier.align(Alignment.TopStart).padding(16.dp)) { QrScannerSlots.CloseIcon() }
    }
}

@Composable
private fun CameraPreview(onResult: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val failed = stringResource(R.string.scan_failed)
    // Remembered, so the camera is opened once per composition. No camera, or a failed open such
    // as when another app holds it, gives null.
    val camera = remember { runCatching { if (Camera.getNumberOfCameras() > 0) Camera.open(0) else null }.getOrNull() }
    if (camera == null) {
        // Shows the failure toast and closes. Returning here skips the effect below, so nothing is
        // released because nothing was opened.
        LaunchedEffect(Unit) { Toast.makeText(ctx, failed, Toast.LENGTH_SHORT).show(); onClose() }
        return
    }
    DisposableEffect(camera) {
        // Set after the first decode, so later frames skip decoding and onResult runs at most once
        // per camera.
        var done = false
        val size = camera.parameters.previewSize
        // NV21 preview frames: the Y plane alone is the grey image the QR reader needs.
        camera.setPreviewCallback { data, _ ->
            val text = if (done) null else runCatching {
                // Uses the whole frame, with no crop offset and no mirroring. Width and height
                // come from the preview size read once when the effect starts.
                val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                // Frames without a readable code throw and become null, so scanning simply
                // continues with the next frame.
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            }.getOrNull()
            if (text != null) { done = true; onResult(text) }
        }
        // The callback is removed before the preview stops and the camera is released, so frames
        // stop arriving first.
        onDispose { camera.setPreviewCallback(null); camera.stopPreview(); camera.release() }
    }
    AndroidView(factory = {
        SurfaceView(it).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                // The preview can start only once the surface exists. Errors here are ignored,
                // which leaves a black preview.
                override fun surfaceCreated(h: SurfaceHolder) { runCatching { camera.setPreviewDisplay(h); camera.startPreview() } }
                override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                override fun surfaceDestroyed(h: SurfaceHolder) { camera.stopPreview() }
            })
        }
    }, Modifier.fillMaxSize())
}
