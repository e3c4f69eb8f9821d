package com.dordabex.letters

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreProvider
import stubs.SpeechService

/** The signed mode against the stand-in started with signatures required. */
@RunWith(RobolectricTestRunner::class)
class SignedModeTest {

    private val services = ArrayList<SpeechService>()

    @Before
    fun forgetDeviceKeys() {
        AndroidKeyStoreProvider.clear()
    }

    @After
    fun stopServices() {
        System.clearProperty("letters.tts.base")
        services.forEach { it.stop() }
    }

    private fun serve(requireSignatures: Boolean): SpeechService {
        val service = SpeechService(requireSignatures = requireSignatures).apply { start() }
        services.add(service)
        System.setProperty("letters.tts.base", service.base)
        return service
    }

    /** The app with sound on and "ДА НЕТ" typed. */
    private fun typed(): MainActivity {
        val activity = Ui.start()
        Ui.tap(Ui.find<SoundButtonView>(activity)!!)
        Ui.type(Ui.find<KeyboardView>(activity)!!, "ДА НЕТ")
        return activity
    }

    /** Taps the word at [index] and waits until [service] has spoken [count] texts. */
    private fun speak(activity: MainActivity, index: Int, service: SpeechService, count: Int) {
        Ui.tapChar(activity, index)
        Ui.await { service.ttsTexts.size == count }
    }

    @Test
    fun refusedRequestRegistersTheKeyAndRepeatsSigned() {
        val service = serve(requireSignatures = true)
        val first = typed()
        speak(first, 0, service, 1)
        assertEquals(listOf("ДА"), service.ttsTexts)
        assertEquals(1, service.registrations)
        assertTrue(DeviceIdentity().obtain().attested)   // the registered key, made with a challenge
        assertTrue(SignatureState(first).loadSignatureRequired())
        val device = SignatureState(first).deviceID()
        Ui.await { service.refusals == 2 }   // the first request and the unsigned probe after it

        // A new launch starts signed with the same device: it registers, and nothing is refused.
        val second = Ui.start()
        speak(second, 3, service, 2)
        assertEquals("НЕТ", service.ttsTexts[1])
        assertEquals(2, service.refusals)
        assertEquals(device, SignatureState(second).deviceID())
    }

    @Test
    fun serviceThatForgotTheKeyGetsItRegisteredAgain() {
        val activity = typed()
        speak(activity, 0, serve(requireSignatures = true), 1)
        val renewed = serve(requireSignatures = true)
        speak(activity, 3, renewed, 1)
        assertEquals(listOf("НЕТ"), renewed.ttsTexts)
        assertEquals(1, renewed.registrations)
    }

    @Test
    fun probeAfterItsCooldownReturnsToUnsignedMode() {
        val signed = serve(requireSignatures = true)
        val activity = typed()
        speak(activity, 0, signed, 1)
        Ui.await { signed.refusals == 2 }   // the first probe was refused: still signed
        assertTrue(SignatureState(activity).loadSignatureRequired())

        val unsigned = serve(requireSignatures = false)
        SignatureState(activity).saveLastProbeAt(System.currentTimeMillis() - 11 * 60_000L)
        speak(activity, 3, unsigned, 1)
        Ui.await { !SignatureState(activity).loadSignatureRequired() }
        assertFalse(SignatureState(activity).loadSignatureRequired())
    }
}
