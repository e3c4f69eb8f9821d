package com.dordabex.letters

import android.media.SoundPool
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.AndroidKeyStoreProvider

/**
 * The host's part, which the device does for the app: Robolectric stands for the device, so its
 * key store, its media player's knowledge of a file and its sound pool's finished loads are
 * supplied here. The start and the tests launch the app through it.
 */
object Host {

    /** How long the media player plays any file, in ms. */
    const val PLAY_MS = 1000

    /** Launches MainActivity as the launcher does, with the device's services in place. */
    fun launch(): ActivityController<MainActivity> {
        AndroidKeyStoreProvider.install()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(PLAY_MS, 0) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The device's sound pool reports each clip loaded.
        val pool = field(field(controller.get(), "keySound"), "pool") as SoundPool
        for ((_, resId) in KeySound.XENIA_SOUNDS + KeySound.EUGENE_SOUNDS) {
            shadowOf(pool).notifyResourceLoaded(resId, true)
        }
        return controller
    }

    fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
}
