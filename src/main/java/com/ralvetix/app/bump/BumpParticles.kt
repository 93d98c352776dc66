/*
 * Simulates and draws a particle cloud on a Canvas: a tilted, breathing sphere of base points plus
 * wave points that fly in from above the view, all of which morph into points sampled from the
 * rendered word. project must run once per frame before draw. It fills twenty point batches, keyed
 * by depth side, particle group and brightness band, and it restyles the shared paints. draw then
 * renders either the back or the front half, so two calls can place other content between them.
 */
package com.ralvetix.app.bump

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

import java.util.Random

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** Canvas-drawn particle sphere that collapses into the word PEERED. */
class BumpParticles(private val wordTypeface: Typeface) {
    private val count = 5_200
    private val baseCount = 1_000
    /**
     * Golden angle in radians (about 2.39996); stepping theta by it per index spreads points
     * evenly around the sphere.
     */
    private val golden = ((3.0 - sqrt(5.0)) * PI).toFloat()
    /**
     * Two separate evenly spaced latitude sets, one for the base particles and one for the wave
     * particles; e.g. i = 0 gives 1 − 1/1000 = 0.999.
     */
    private val y = FloatArray(count) { i ->
        val total = if (i < baseCount) baseCount else count - baseCount
        val index = if (i < baseCount) i else i - baseCount
        1f - (2f * (index + 0.5f)) / total
    }
    private val sine = FloatArray(512) { sin(2.0 * PI * it / 512).toFloat() }
    /**
     * A fixed seed makes per-particle seeds, burst directions and text jitter repeat identically
     * on every run.
     */
    private val random = Random(280553015385L)
    private val seed = FloatArray(count) { random.nextFloat() }
    private val wordOutline = Path()
    private val wordClip = Path()
    private val clipMatrix = Matrix()
    private val burstX = FloatArray(count) { cos(seed[it] * 6.283185f) }
    private val burstY = FloatArray(count) { sin(seed[it] * 6.283185f) }
    /**
     * This must stay below seed and wordOutline, because property initializers run in declaration
     * order and wordTargets reads both.
     */
    private val text = wordTargets()
    /**
     * Bucket index is front*10 + wave*5 + band, and each batch can hold every particle because the
     * fully morphed path puts all of them into bucket 14.
     */
    private val batches = Array(20) { FloatArray(count * 2) }
    private val lengths = IntArray(20)
    /**
     * Indexed hue*5 + band, where hue 0 styles base particles and hue 1 styles wave particles.
     */
    private val core = Array(10) { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeCap = Paint.Cap.ROUND } }
    private val glow = Array(10) { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); strokeCap = Paint.Cap.ROUND } }

    private var clipWord = false
    /**
     * Size the cached wordClip was built for; the initial zero forces a build on the first clipped
     * frame.
     */
    private var clipWidth = 0f
    private var clipHeight = 0f

    /**
     * Smootherstep 6t⁵−15t⁴+10t³ on input clamped to 0..1; e.g. 0.25 gives about 0.104 and 0.5
     * gives 0.5.
     */
    private fun ease(v: Float): Float { val t = v.coerceIn(0f, 1f); return t * t * t * (t * (6f * t - 15f) + 10f) }

    fun project(
        width: Float,
        height: Float,
        r: Float,
        time: Float,
        arrival: Float,
        success: Float,
        exchanged: Boolean,
        density: Float,
        reduced: Boolean, shell: Float = 1f, scatter: Float = 0f
    ) {
        lengths.fill(0)
        val cx = width * 0.5f
        val cy = height * 0.5f
        val pitch = -0.42f + 0.07f * sin(time * 0.13f)
        val cosPitch = cos(pitch); val sinPitch = sin(pitch)
        val breathe = 1f + 0.025f * sin(time * 1.4f)
        val radius = r * 1.48f * breathe
        // Stays 0 until success reaches 0.36 and reaches 1 at success 1; e.g. success 0.68 gives
        // ease(0.5) = 0.5.
        val morph = ease((success - 0.36f) / 0.64f)
        clipWord = morph > 0.995f && scatter == 0f
        if (clipWord && (width != clipWidth || height != clipHeight)) {
            // Uses the same scale and centre as the text targets, so the clip lines up with the
            // glyph points.
            clipMatrix.setScale(width * 0.82f, width * 0.82f); clipMatrix.postTranslate(cx, cy)
            wordOutline.transform(clipMatrix, wordClip)
            clipWidth = width; clipHeight = height
        }
        // Once success reaches 0.48, the sphere radius has shrunk by 73%.
        val awake = ease(success / 0.48f)
        val swirlDrive = success * success * 13f
        for (i in 0 until count) {
            // Wave particles take part only after an exchange, so until then their buckets stay
            // empty.
            if (i >= baseCount && !exchanged) continue
            val wave = i >= baseCount
            val phase = (170 * time + i * 13).toInt()
            val tremor = if (reduced) 0f else sine[phase and 511] * density * 1.65f
            val flutter = if (reduced) 0f else sine[(phase * 2 + 137) and 511] * density * 1.35f
            // Fully morphed path: every included particle goes to bucket 14 (front, wave paint,
            // brightest band), with no sphere math or alpha culling.
            if (morph >= 0.9999f) {
                val bucket = 14
                batches[bucket][lengths[bucket]] = cx + text[i * 2] * width * 0.82f + tremor + burstX[i] * width * scatter * (seed[i] + 0.4f)
                batches[bucket][lengths[bucket] + 1] = cy + text[i * 2 + 1] * width * 0.82f + flutter + burstY[i] * height * 0.65f * scatter * (seed[i] + 0.4f)
                lengths[bucket] += 2
                continue
            }
            val donut = 0.92f + seed[i] * 0.16f
            val ring = sqrt(max(0f, 1f - y[i] * y[i]))
            val ringSpeed = 0.35f + 0.7f * ring + seed[i] * 0.35f
            val theta = i * golden + ringSpeed * time + swirlDrive * (seed[i] * 0.5f + 0.65f)
            val rr = radius * donut * (1f - 0.73f * awake)
            val sx = cos(theta) * ring * rr
            val sz = sin(theta) * ring * rr
            val sy = y[i] * rr
            val cy1 = sy * cosPitch - sz * sinPitch
            val z1 = sy * sinPitch + sz * cosPitch
            // Perspective uses the larger view side as the eye distance; e.g. a side of 1000 with
            // z1 = 100 scales by 1000/900 ≈ 1.11.
            val perspective = maxOf(width, height) / (maxOf(width, height) - z1)
            var x2 = cx + sx * perspective
            var y2 = cy + cy1 * perspective
            var arrivalMask = shell
            // At shell 0, base particles sit 1.6× farther from the centre, and they settle onto
            // the sphere by shell 1.
            if (!wave && shell < 1f) { val assemble = ease(shell); x2 = cx + (x2 - cx) * (1.6f - 0.6f * assemble); y2 = cy + (y2 - cy) * (1.6f - 0.6f * assemble) }
            // Wave particles fly in from a grid of 200 lanes spanning −0.06..1.06 of width, in
            // layers 3%..27% of height above the top. Each starts after a seed delay of up to 0.2
            // and lands by arrival 0.8, bowing sideways mid-flight.
            if (wave && arrival < 1f && !reduced) {
                val delay = seed[i] * 0.20f
                val local = ease((arrival - delay) / (0.80f - delay))
                val lane = (i - baseCount) % 200
                val layer = (i - baseCount) / 200
                val u = lane / 199f
                val v = layer / 20f
                val startX = (1.12f * u - 0.06f) * width
                val startY = -height * (0.03f + 0.24f * v)
                val arc = sin(local * PI).toFloat()
                x2 = startX * (1f - local) + x2 * local + sin(u * PI * 2).toFloat() * width * 0.12f * arc
                y2 = startY * (1f - local) + y2 * local + cos((u - 0.5) * PI).toFloat() * height * 0.12f * arc
                // Fades in over 0.15 of arrival, starting 0.05 before the particle's delay.
                arrivalMask = ease((arrival - delay + 0.05f) / 0.15f)
            }
            if (success > 0f) { val tx = cx + text[i * 2] * width * 0.82f + tremor * morph; val ty = cy + text[i * 2 + 1] * width * 0.82f + flutter * morph; x2 = x2 * (1f - morph) + tx * morph; y2 = y2 * (1f - morph) + ty * morph }
            x2 += burstX[i] * width * scatter * (seed[i] + 0.4f)
            y2 += burstY[i] * height * 0.65f * scatter * (seed[i] + 0.4f)
            // Shade runs from about 0.45 at z1 = −radius to 1.0 at z1 = +radius.
            val shade = (z1 / (radius + 1f) * 0.5f + 0.5f) * 0.55f + 0.45f
            val twinkle = if (reduced) 1f else 0.8f + 0.2f * sin(time * 2.2f + seed[i] * 6.283f)
            val alpha = ((0.45f * shade + 0.35f) * (1f - morph) + morph) * arrivalMask * twinkle
            if (alpha < 0.03f) continue
            // Alpha is quantised into five bands; e.g. 0.5 × 4.99 = 2.495 gives band 2, which is
            // drawn at paint alpha 3/5.
            val band = (alpha * 4.99f).toInt().coerceIn(0, 4)
            // Points with negative z1, or every point once morph passes 0.5, go to buckets 10..19,
            // which draw(front = true) renders.
            val front = (if (z1 < 0f || morph > 0.5f) 1 else 0) * 10 + if (wave) 5 else 0
            val bucket = front + band
            batches[bucket][lengths[bucket]] = x2
            batches[bucket][lengths[bucket] + 1] = y2
            lengths[bucket] += 2
        }
        for (hue in 0..1) for (band in 0..4) {
            val index = hue * 5 + band
            val alpha = ((band + 1) / 5f) * (1f - scatter).coerceIn(0f, 1f)
            val red = (if (hue == 0) 245 else 255); val blue = (if (hue == 0) 255 else 241)
            // Base hue (245,249,255) and wave hue (255,249,241) both blend to white as morph
            // reaches 1.
            core[index].color = Color.rgb((red + (255 - red) * morph).toInt(), (249 + (255 - 249) * morph).toInt(), (blue + (255 - blue) * morph).toInt())
            glow[index].color = core[index].color
            core[index].alpha = (255 * alpha).toInt()
            core[index].strokeWidth = (0.65f + band * 0.12f + 0.42f * morph) * density
            glow[index].alpha = (255 * alpha * 0.10f * (1f - 0.55f * morph)).toInt()
            glow[index].strokeWidth = core[index].strokeWidth * 3.2f
        }
    }

    /**
     * Glow is drawn under core for each batch, and restoreToCount keeps the word clip from
     * affecting later drawing.
     */
    fun draw(canvas: Canvas, front: Boolean) {
        val saved = canvas.save()
        if (clipWord) canvas.clipPath(wordClip)
        for (hue in 0..1) for (band in 0..4) {
            val index = (if (front) 10 else 0) + hue * 5 + band
            if (lengths[index] == 0) continue
            canvas.drawPoints(batches[index], 0, lengths[index], glow[hue * 5 + band])
            canvas.drawPoints(batches[index], 0, lengths[index], core[hue * 5 + band])
        }
        canvas.restoreToCount(saved)
    }

    /**
     * Renders the word into a 960×200 bitmap and records its outline. It returns count target
     * pairs sampled from lit pixels, normalised so the word width is 1 and the bitmap centre is
     * the origin.
     */
    private fun wordTargets(): FloatArray {
        val bitmap = Bitmap.createBitmap(960, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); typeface = wordTypeface; textSize = 150f }
        val word = "PEERED"
        val gap = 5.25f
        val width = word.sumOf { paint.measureText(it.toString()).toDouble() }.toFloat() + (word.length - 1) * gap
        var x = (960f - width) / 2f
        for (character in word) {
            val text = character.toString()
            canvas.drawText(text, x, 153f, paint)
            val letter = Path()
            paint.getTextPath(text, 0, 1, x, 153f, letter)
            wordOutline.addPath(letter)
            x += paint.measureText(text) + gap
        }
        val normalized = Matrix().apply { setTranslate(-480f, -100f); postScale(1f / width, 1f / width) }
        wordOutline.transform(normalized)
        val points = ArrayList<Pair<Float, Float>>()
        // Every second pixel in rows 20..179 and columns 30..929 with alpha above 30 becomes a
        // candidate.
        for (yy in 20 until 180 step 2) for (xx in 30 until 930 step 2)
            if (Color.alpha(bitmap.getPixel(xx, yy)) > 30) points.add((xx - 480f) / width to (yy - 100f) / width)
        bitmap.recycle()
        val targets = FloatArray(count * 2)
        // Each particle takes an evenly spaced candidate; e.g. 10,400 candidates give stride 2, so
        // particle i takes index 2i + 1.
        val stride = points.size.toFloat() / count
        for (i in 0 until count) {
            val point = points[((i + 0.5f) * stride).toInt().coerceAtMost(points.lastIndex)]
            // A prime stride scatters neighbouring glyph points across the particle indices.
            val j = (i * 7919) % count
            // The jitter is at most ±0.35 bitmap pixels, added to x and subtracted from y.
            val jitter = (seed[j] - 0.5f) * 0.7f / width
            targets[j * 2] = point.first + jitter; targets[j * 2 + 1] = point.second - jitter
        }
        return targets
    }
}
