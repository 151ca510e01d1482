package com.proj.eden.helper

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log

/**
 * Speaks short announcements through Android's TextToSpeech. init starts the engine; initQueue adds
 * a text to the speech queue once the engine is ready, and only logs it before that.
 */
class TTSManager {
    private var textToSpeech: TextToSpeech? = null
    private var isLoaded = false

    fun init(context: Context) {
        textToSpeech?.shutdown()
        isLoaded = false
        textToSpeech = TextToSpeech(context.applicationContext) { status ->
            // The engine speaks in the device's default language.
            isLoaded = status == TextToSpeech.SUCCESS
            if (!isLoaded) {
                Log.e("TTSManager", "init failed: $status")
            }
        }
    }

    fun initQueue(text: String) {
        if (!isLoaded) {
            Log.e("TTSManager", "not ready, dropped: $text")
            return
        }
        textToSpeech?.speak(text, TextToSpeech.QUEUE_ADD, null, null)
    }
}
