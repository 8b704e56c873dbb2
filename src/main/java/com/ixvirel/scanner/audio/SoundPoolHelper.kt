/*
 * Plays short success and error beeps through a two-stream SoundPool set up for UI sonification.
 * Both clips start loading at construction, and the play methods do nothing until a load reports
 * success.
 */
package com.ixvirel.scanner.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.ixvirel.scanner.R

class SoundPoolHelper(context: Context) {
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private var successId = 0
    private var errorId = 0
    /**
     * Set by the first clip to finish loading with status 0. One successful load therefore enables
     * both play methods, even while the other clip is still loading.
     */
    private var ready = false

    init {
        soundPool.setOnLoadCompleteListener { _, _, status ->
            if (status == 0) ready = true
        }
        successId = soundPool.load(context, R.raw.success_beep, 1)
        errorId = soundPool.load(context, R.raw.error_beep, 1)
    }

    fun playSuccess() {
        if (ready) soundPool.play(successId, 1f, 1f, 1, 0, 1f)
    }

    fun playError() {
        if (ready) soundPool.play(errorId, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        soundPool.release()
    }
}
