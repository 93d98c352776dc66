/*
 * A full-screen QR scanner that returns the first code it reads, either from the live back camera
 * or from a picked image. When camera permission is held, CameraPreview binds a CameraX preview
 * and frame analysis to the lifecycle. Frames are analysed on a private single-thread executor,
 * and an atomic flag lets only one result through to the main thread. When permission is missing,
 * a prompt with a grant button replaces the preview. A picked image is decoded with ZXing on the
 * IO dispatcher, and a miss shows an error line. prewarmQrScanner can start the camera provider's
 * setup before the overlay first opens.
 */
package com.ralvetix.app.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import com.ralvetix.app.R
import com.ralvetix.app.ui.screens.RequestCameraPermission
import com.ralvetix.app.ui.theme.ErrorRed
import com.ralvetix.app.ui.theme.TextPrimary

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts CameraX's one-time setup in the background so the scanner's first open binds quickly. */
fun prewarmQrScanner(context: Context) {
    // getInstance starts the provider's initialisation and returns a future, which is discarded
    // here. Using the application context avoids holding an activity, and runCatching swallows a
    // throw.
    runCatching { ProcessCameraProvider.getInstance(context.applicationContext) }
}

/**
 * Full-screen QR scanner: the back camera's frames go through [QrCodeAnalyzer], or a picked
 * image is decoded. The first code read is handed to [onScanned].
 */
@Composable
fun QrScannerOverlay(
    isOpen: Boolean,
    onClose: () -> Unit,
    onScanned: (String) -> Unit,
) {
    // Returning before any remember call means all state is dropped while the overlay is closed.
    // Each opening therefore starts with the torch off, no status and a fresh permission check.
    if (!isOpen) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per opening and then updated only by the permission launcher's result.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var torchOn by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // Read during composition because stringResource cannot be called from the launcher callback.
    val noQrText = stringResource(R.string.no_qr_in_image)
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }
    // GetContent yields a null uri when the picker is cancelled, and nothing changes in that case.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Decoding runs on IO. The scope is tied to this composition, so closing the overlay
        // cancels a decode that is still running.
        scope.launch {
            val text = withContext(Dispatchers.IO) { decodeQrImage(context, uri) }
            // After withContext returns, this runs back on the scope's main dispatcher, where the
            // callback or the status update happens.
            if (text != null) onScanned(text) else status = noQrText
        }
    }

    // Back closes the overlay rather than the screen beneath it.
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The preview is shown only while permission is held. A grant through the launcher flips
        // this and brings the camera up without reopening.
        if (cameraGranted) {
            CameraPreview(torchOn, onScanned)
        } else {
            Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.camera_permission_needed), color = TextPrimary, textAlign = TextAlign.Center)
                // The grant button's action is built from the permission launcher, whose result
                // sets cameraGranted.
                OverlayButton(stringResource(R.string.grant_camera_access), RequestCameraPermission(permissionLauncher))
            }
        }
        // The top bar is padded by the safe-drawing insets so its buttons clear the status bar and
        // any cutout.
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            OverlayButton(stringResource(R.string.close), onClose)
            if (cameraGranted) {
                // The torch toggle appears only when the camera can run.
                OverlayButton(stringResource(if (torchOn) R.string.torch_off else R.string.torch_on)) { torchOn = !torchOn }
            }
        }
        Column(
            Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            status?.let { Text(it, color = ErrorRed, textAlign = TextAlign.Center) }
            OverlayButton(stringResource(R.string.upload_qr_image)) { status = null; pickLauncher.launch("image/*") }
        }
    }
}

/**
 * Clipping comes before the background and clickable, so both the fill and the press ripple follow
 * the 12 dp rounded shape.
 */
@Composable
private fun OverlayButton(text: String, onClick: () -> Unit) {
    Text(
        text,
        color = TextPrimary,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** Binds the back camera's preview and a [QrCodeAnalyzer] to this screen's lifecycle. */
@Composable
private fun CameraPreview(torchOn: Boolean, onScanned: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that AndroidView and the preview's surface provider share a single view.
    val previewView = remember { PreviewView(context) }
    // The analyzer is set up once per effect, so it reaches the newest onScanned through this
    // state.
    val latestOnScanned by rememberUpdatedState(onScanned)
    // Held as state so the torch effect runs again once binding yields a camera.
    var camera by remember { mutableStateOf<Camera?>(null) }

    // Keyed on the lifecycle owner, so a new owner tears down the old binding and binds again.
    DisposableEffect(lifecycleOwner) {
        // A dedicated single thread analyses frames one at a time off the main thread. It is shut
        // down on dispose.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // The analyzer decodes every frame; only the first result is handed on.
        val delivered = AtomicBoolean(false)
        // Both the listener and onDispose run on the main thread, so a plain flag is enough to
        // tell whether disposal came first.
        var disposed = false
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // get() throws if initialisation failed. In that case there is no provider and nothing
            // is bound.
            val provider = runCatching { future.get() }.getOrNull()
            // If the overlay closed before the provider was ready, binding is skipped entirely.
            if (disposed || provider == null) return@addListener
            val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so a slow
            // decode never builds a queue.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // compareAndSet lets only the first decoded text through. Every later frame result
            // from this binding is ignored, and the winning text is posted to the main thread.
            analysis.setAnalyzer(analysisExecutor, QrCodeAnalyzer { text ->
                if (delivered.compareAndSet(false, true)) mainExecutor.execute { latestOnScanned(text) }
            })
            // unbindAll clears any use cases left on the process-wide provider before binding. If
            // binding throws, camera stays null and the torch is never applied.
            camera = runCatching {
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.getOrNull()
        }, mainExecutor)
        onDispose {
            disposed = true
            // An unfinished future is not touched here, because its listener will see disposed and
            // return early.
            if (future.isDone) runCatching { future.get().unbindAll() }
            analysisExecutor.shutdown()
        }
    }
    // Runs again when the camera becomes available or the torch flag changes. The future returned
    // by enableTorch is not observed.
    LaunchedEffect(camera, torchOn) { camera?.cameraControl?.enableTorch(torchOn) }
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
}

/** Reads a QR code out of the picked image, or null when it holds none. */
private fun decodeQrImage(context: Context, uri: Uri): String? {
    // A stream that will not open, a null stream or an undecodable image all lead to a null
    // return.
    val bitmap = runCatching {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull() ?: return null
    // One ARGB int per pixel, so a 1000×800 image needs an array of 800,000 entries.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // ZXing turns the ARGB pixels into the luminance values its binarizer works on.
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // TRY_HARDER trades decode time for a better chance of finding the code.
    val hints = mapOf(DecodeHintType.TRY_HARDER to true)
    // HybridBinarizer uses local thresholds, which copes with uneven lighting. If the multi-code
    // reader finds nothing or throws, recoverCatching turns that into a failure and the function
    // returns null.
    val image = BinaryBitmap(HybridBinarizer(source))
    // The one-code reader can pair the wrong finder patterns in some codes; the multi-code reader tries the others.
    return runCatching { QRCodeReader().decode(image, hints).text }
        .recoverCatching { QRCodeMultiReader().decodeMultiple(image, hints).first().text }.getOrNull()
}
