package com.dordabex.letters

import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.SpeechService

/** Tests that run the app against the speech-service stand-in on a free local port. */
abstract class SpeechServiceTest {

    protected val service = SpeechService()

    /** Every media player the app creates, in order. */
    protected val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun startService() {
        service.start()
        System.setProperty("letters.tts.base", service.base)
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    @After
    fun stopService() {
        System.clearProperty("letters.tts.base")
        service.stop()
    }
}
