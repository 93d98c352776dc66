/*
 * Plays two bundled clips through a two-stream SoundPool. Loading is asynchronous: the completion
 * listener puts each successfully loaded sample id into a concurrent set. Play calls do nothing
 * until their sample is in that set, and each play first stops that sound's previous stream.
 */
package com.ralvetix.app.bump

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

import com.ralvetix.app.R

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Two one-shot sounds: the intro transition and the wave/hover tone. */
class BumpSounds(context: Context) {
    private val ready = ConcurrentHashMap.newKeySet<Int>()
    private val pool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private val intro: Int
    private val hover: Int
    private var introStream = 0
    private var hoverStream = 0
    init {
        // The listener is registered before loading so that no completion is missed; status 0
        // means the load succeeded.
        pool.setOnLoadCompleteListener { _, id, status -> if (status == 0) ready.add(id) }
        intro = pool.load(context, R.raw.bump_hyprgate_intro, 1)
        hover = pool.load(context, R.raw.bump_hyprgate_hover, 1)
    }

    /** Best effort only; waits at most 600 ms for both sounds to load. */
    suspend fun awaitReady() = withTimeoutOrNull(600) {
        while (intro !in ready || hover !in ready) delay(10)
    }
    /**
     * Plays at volume 0.55 on both channels, priority 1, no loop, normal rate.
     */
    fun entrance() { if (intro in ready) { pool.stop(introStream); introStream = pool.play(intro, 0.55f, 0.55f, 1, 0, 1f) } }
    fun wave() { if (hover in ready) { pool.stop(hoverStream); hoverStream = pool.play(hover, 0.45f, 0.45f, 1, 0, 1f) } }
    fun stop() { pool.stop(introStream); pool.stop(hoverStream); introStream = 0; hoverStream = 0 }
    fun close() {
        stop()
        pool.release()
        // Emptying ready turns entrance and wave into no-ops after release.
        ready.clear()
    }
}
