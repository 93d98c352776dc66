package com.ralvetix.app.ui.components

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes QR codes out of a live camera frame stream, using the Y
 * (luminance) plane only. Several cheap decode passes run per frame; an
 * inverted pass runs every eighth frame and a TRY_HARDER pass at most once
 * a second.
 */
internal class QrCodeAnalyzer(private val onDecoded: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = QRCodeReader()

    private val plainHints: Map<DecodeHintType, Any> =
        mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
    private val hardHints: Map<DecodeHintType, Any> =
        mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        )

    // Reused scratch buffers: the centred square crop and the half-resolution frame.
    private var workBuf = ByteArray(0)
    private var downBuf = ByteArray(0)

    private var frames = 0L
    private var lastHardAt = 0L

    /** Run one decode attempt. Always returns with [reader] reset so the
     *  next attempt starts clean. */
    private fun read(
        source: PlanarYUVLuminanceSource,
        global: Boolean = false,
        hard: Boolean = false,
        invert: Boolean = false,
    ): String? {
        val src: LuminanceSource = if (invert) source.invert() else source
        val bitmap = BinaryBitmap(if (global) GlobalHistogramBinarizer(src) else HybridBinarizer(src))
        // Decode throws when nothing is found; that becomes null so the next pass runs.
        val dec = runCatching { reader.decode(bitmap, if (hard) hardHints else plainHints).text }.getOrNull()
        reader.reset()
        return dec
    }

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val buf = plane.buffer
            val rowStride = plane.rowStride
            val pixStride = plane.pixelStride
            val width = image.width
            val height = image.height
            frames++

            buf.rewind()
            val remaining = buf.remaining()

            // --- Centred square crop of the Y plane ---
            val roiSize = (minOf(width, height) * 0.62f).toInt().coerceAtLeast(1)
            val roiX = (width - roiSize) / 2
            val roiY = (height - roiSize) / 2
            if (workBuf.size != roiSize * roiSize) workBuf = ByteArray(roiSize * roiSize)
            for (y in 0 until roiSize) {
                // Source offsets use rowStride and pixStride, since plane rows can be padded
                // beyond the image width.
                val srcRowStart = (roiY + y) * rowStride + roiX * pixStride
                // A row reaching past the buffer ends the copy; later rows keep bytes from an
                // earlier frame or zeros.
                if (srcRowStart + roiSize * pixStride > remaining) break
                if (pixStride == 1) {
                    // Bulk get is relative, so position is set per row; other reads use absolute
                    // indexes.
                    buf.position(srcRowStart)
                    buf.get(workBuf, y * roiSize, roiSize)
                } else {
                    val dstRowStart = y * roiSize
                    for (x in 0 until roiSize) {
                        workBuf[dstRowStart + x] = buf.get(srcRowStart + x * pixStride)
                    }
                }
            }
            val roiSource = PlanarYUVLuminanceSource(workBuf, roiSize, roiSize, 0, 0, roiSize, roiSize, false)

            // --- Pass 1: crop, HybridBinarizer ---
            read(roiSource)?.let {
                onDecoded(it)
                return
            }

            // --- Half-resolution copy of the whole frame: every second
            // pixel of every second row ---
            val halfW = width / 2
            val halfH = height / 2
            if (downBuf.size != halfW * halfH) downBuf = ByteArray(halfW * halfH)
            var exceededRemaining = false
            for (dy in 0 until halfH) {
                // A 640x480 frame becomes 320x240, reading source rows and columns 0, 2, 4 and so
                // on.
                val srcRowStart = dy * 2 * rowStride
                val dstRowStart = dy * halfW
                for (dx in 0 until halfW) {
                    val srcPos = srcRowStart + dx * 2 * pixStride
                    // Past the end of the data the whole copy stops; unfilled entries keep older
                    // bytes.
                    if (srcPos >= remaining) {
                        exceededRemaining = true
                        break
                    }
                    downBuf[dstRowStart + dx] = buf.get(srcPos)
                }
                if (exceededRemaining) break
            }
            val downSource = PlanarYUVLuminanceSource(downBuf, halfW, halfH, 0, 0, halfW, halfH, false)

            // --- Pass 2: half frame, HybridBinarizer ---
            read(downSource)?.let {
                onDecoded(it)
                return
            }

            // --- Pass 3: GlobalHistogramBinarizer, alternating between the
            // crop and the half frame from one frame to the next ---
            val globalSource = if (frames % 2 == 0L) roiSource else downSource
            read(globalSource, global = true)?.let {
                onDecoded(it)
                return
            }

            // --- Every eighth frame: inverted crop, for light-on-dark codes ---
            if (frames % 8 == 0L) {
                read(roiSource, invert = true)?.let {
                    onDecoded(it)
                    return
                }
            }

            // --- At most once a second: half frame with TRY_HARDER ---
            val now = System.currentTimeMillis()
            // lastHardAt starts at 0, so the first frame runs this pass.
            if (now - lastHardAt >= 1000L) {
                lastHardAt = now
                read(downSource, hard = true)?.let {
                    onDecoded(it)
                    return
                }
            }
        } catch (e: Exception) {
            // analysis failures are non-fatal; next frame retries
        } finally {
            // Closing in finally also covers early returns; CameraX delivers no further frames
            // until the image is closed.
            image.close()
        }
    }
}
