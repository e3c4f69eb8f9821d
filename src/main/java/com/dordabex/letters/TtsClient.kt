package com.dordabex.letters

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.PrivateKey
import java.util.Base64
import java.util.concurrent.Executors

/**
 * Client of the TTS service.
 *
 * Requests are signed with the device key when the service requires it; the
 * public key is registered in the service together with its attestation
 * certificate chain. An authorization rejection switches the client to the
 * signed mode and repeats the request, rotating the key if the signature
 * itself was rejected. While in the signed mode, an unsigned probe request is
 * sent from time to time; if the service accepts it, the client switches back
 * to the unsigned mode. The mode is persisted in [SignatureState].
 *
 * Finished recordings go to [TtsCache]; the recordings fetched in the current
 * session are also tracked in [SessionRecords].
 */
class TtsClient(context: Context) {

    fun interface OnPlaybackFinished {
        /** Playback has ended, either played out or failed. */
        fun onPlaybackFinished()
    }

    /** Notification of network activity. */
    fun interface OnNetworkStateChanged {
        fun onNetworkStateChanged(active: Boolean)
    }

    private val cache = TtsCache.forContext(context.applicationContext)
    private val sessionRecords = SessionRecords()
    /**
     * One worker: fetches and cache cleanup run one at a time, in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /** Runs the unsigned-mode probe on its own thread. */
    private val probeExecutor = Executors.newSingleThreadExecutor()
    private val signatureState = SignatureState(context.applicationContext)
    private val deviceIdentity = DeviceIdentity()
    private val deviceRegistry = DeviceRegistry()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val networkTracker = NetworkActivityTracker().apply {
        setOnStateChanged { active ->
            if (alive) {
                // Listeners are called on the main thread, and not after release().
                mainHandler.post { networkStateChanged?.onNetworkStateChanged(active) }
            }
        }
    }

    /** Whether the service requires the device signature; persisted in [SignatureState]. */
    @Volatile
    private var signatureRequired: Boolean = signatureState.loadSignatureRequired()

    /** Device key and id once the service has accepted the registration. */
    @Volatile
    private var signingMaterials: SigningMaterials? = null

    private var speaker: TtsSpeaker = TtsSpeaker.DEFAULT
    private var volume: Float = 0.2f
    private var currentPlayer: MediaPlayer? = null
    private var playbackFinished: OnPlaybackFinished? = null
    private var networkStateChanged: OnNetworkStateChanged? = null

    /** Request currently awaiting audio; a new request replaces the previous one. */
    @Volatile
    private var active: ActiveRequest? = null

    /** Play generation: bumped on stop, so completed requests do not revive silenced readings. */
    @Volatile
    private var generation = 0
    @Volatile
    private var alive = true

    /** Voice used for the following readings. */
    fun setSpeaker(speaker: TtsSpeaker) {
        this.speaker = speaker
    }

    fun currentSpeaker(): TtsSpeaker = speaker

    fun setVolume(volume: Float) {
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val clamped = volume.coerceIn(0f, 1f)
        this.volume = clamped
        currentPlayer?.setVolume(clamped, clamped)
    }

    fun currentVolume(): Float = volume

    fun setOnPlaybackFinished(listener: OnPlaybackFinished?) {
        this.playbackFinished = listener
    }

    fun setOnNetworkStateChanged(listener: OnNetworkStateChanged?) {
        networkStateChanged = listener
        // A new listener gets the current state at once, on the caller's thread.
        listener?.onNetworkStateChanged(networkTracker.isActive)
    }

    /** Whether a request is awaiting audio right now or a player is active. */
    fun isBusy(): Boolean = currentPlayer != null || active != null

    /** Stop the reading: the pending request and the playback, if any. */
    fun stop() {
        active?.supersede()
        active = null
        // Invalidates playbacks already posted with the old generation.
        generation++
        mainHandler.removeCallbacksAndMessages(null)
        stopPlayer()
    }

    /** Clean up the cache on the worker thread. */
    fun startupCleanup() {
        executor.execute { cache.cleanup() }
    }

    /** Total size of the recordings fetched in this session. */
    fun sessionRecordsSize(): Long = sessionRecords.totalSizeBytes()

    /** Delete the recordings fetched in this session. */
    fun clearSessionRecords() {
        // The files are deleted first, then the tracking is cleared.
        sessionRecords.files().forEach { it.delete() }
        sessionRecords.clear()
    }

    /**
     * Say the answer: take the WAV from the cache or fetch it from the service,
     * then play it. On a failed request the answer falls silent, but the
     * completion callback still fires, so listeners are not left waiting for
     * playback that never starts.
     */
    fun speak(text: String) {
        if (!alive) {
            // After release() the executors are shut down and would reject new tasks.
            return
        }
        val query = text.trim()
        // Blank text is ignored and fires no completion callback.
        if (query.isEmpty()) {
            return
        }
        val speaker = this.speaker
        cache.find(query, speaker)?.let { file ->
            // A pending fetch is superseded too, so its answer does not replace this playback.
            active?.supersede()
            active = null
            val gen = generation
            mainHandler.post { playFile(file, gen) }
            return
        }

        // Disconnecting makes the old request fail on its worker thread; requestFailed then
        // ignores it.
        active?.supersede()
        val request = ActiveRequest(query, speaker)
        active = request
        executor.execute {
            val audio = fetchTracked(request)
            if (audio == null) {
                requestFailed(request)
                return@execute
            }
            // A body that does not parse as a WAV is rejected before it is saved to the cache.
            if (Wav.durationMs(audio) == null) {
                Log.w(TAG, "response is not a WAV: ${audio.size} bytes")
                requestFailed(request)
                return@execute
            }
            // Saved under the speaker captured when speak was called, not the current one.
            val file = cache.save(query, request.speaker, audio)
            sessionRecords.record(file, audio.size.toLong())
            // Read after saving: a stop() from here on bumps the generation, and playFile drops
            // the posted playback.
            val gen = generation
            // A superseded or stopped request neither plays nor clears the newer request; its file
            // still stays in the cache.
            if (active == request) {
                active = null
                if (alive) {
                    // Play the saved copy from the cache.
                    mainHandler.post { playFile(cache.find(query, request.speaker), gen) }
                }
            }
        }
    }

    private fun requestFailed(request: ActiveRequest) {
        // Only the current request reports the end, so a request cut off by a newer one fires no
        // callback.
        if (active == request) {
            active = null
            if (alive) mainHandler.post { playbackFinished?.onPlaybackFinished() }
        }
    }

    /** Release the player and close the executors. The cache on disk is kept. */
    fun release() {
        // Cleared first, so work still running on the worker posts nothing more.
        alive = false
        active?.supersede()
        active = null
        mainHandler.removeCallbacksAndMessages(null)
        stopPlayer()
        executor.shutdown()
        // shutdown() lets queued tasks run; they check alive and skip posting.
        probeExecutor.shutdown()
    }

    private fun playFile(file: File?, gen: Int) {
        // A stop() since this was posted drops the playback silently, without the completion
        // callback.
        if (gen != generation || !alive) {
            return
        }
        if (file == null) {
            playbackFinished?.onPlaybackFinished()
            return
        }
        // Only one player exists at a time; the previous one is released first.
        stopPlayer()
        val player = MediaPlayer()
        currentPlayer = player
        player.setOnCompletionListener { p -> releaseIfCurrent(p) }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener; the end is reported once.
        player.setOnErrorListener { p, _, _ ->
            releaseIfCurrent(p)
            true
        }
        try {
            player.setDataSource(file.absolutePath)
            player.prepare()
            player.setVolume(volume, volume)
            player.start()
        } catch (e: Exception) {
            Log.w(TAG, "playback failed: ${e.message}")
            player.release()
            if (currentPlayer === player) {
                currentPlayer = null
            }
            playbackFinished?.onPlaybackFinished()
        }
    }

    private fun stopPlayer() {
        currentPlayer?.let {
            // stop() can throw depending on the player's state; the player is released regardless.
            runCatching { if (it.isPlaying) it.stop() }
            it.release()
        }
        currentPlayer = null
    }

    /** Release a finished player; if it is still the current one, report the end of playback. */
    private fun releaseIfCurrent(p: MediaPlayer) {
        // Always released; a player that is no longer current reports nothing.
        p.release()
        if (currentPlayer === p) {
            currentPlayer = null
            playbackFinished?.onPlaybackFinished()
        }
    }

    private fun fetchTracked(request: ActiveRequest): ByteArray? {
        // Paired through finally, so begin and end stay balanced even if fetch throws.
        networkTracker.begin()
        try {
            return fetch(request)
        } finally {
            networkTracker.end()
        }
    }

    // ---- fetching the audio ----

    /**
     * Make the request in the mode known from previous attempts. An
     * authorization rejection switches to the signed mode and repeats the
     * request signed; if the signature is rejected again, the key is rotated
     * once more and the request repeated.
     */
    private fun fetch(request: ActiveRequest): ByteArray? {
        var signed = signatureRequired
        var materials = if (signed) ensureSigningMaterials() else null
        if (materials == null) {
            // Unsigned mode, or a failed registration in the signed mode: the
            // request goes out without the signature.
            signed = false
        }
        var outcome = execute(request, signed, materials)
        if (outcome.isAuthRejection) {
            setSignatureRequired(true)
            // A rejected signature calls for a fresh key; an unsigned rejection may reuse the known one.
            materials = ensureSigningMaterials(rotateKey = signed)
            if (materials != null) {
                outcome = execute(request, true, materials)
                if (outcome.isAuthRejection) {
                    // Still rejected: rotate the key once more and repeat the request.
                    val fresh = ensureSigningMaterials(rotateKey = true)
                    if (fresh != null) {
                        outcome = execute(request, true, fresh)
                    }
                }
            }
            // Only a successful signed retry gets past the status check below, so only such a
            // success can trigger the probe; a retry that never ran leaves the 401 or 403 status
            // and returns null.
            signed = true
        }
        if (outcome.status !in 200..299) {
            Log.w(TAG, "service returned ${outcome.status}")
            return null
        }
        if (signed) {
            probeUnsignedModeIfDue()
        }
        return outcome.body
    }

    /** One HTTP request, signed or not. Disconnects when done. */
    private fun execute(
        request: ActiveRequest,
        signed: Boolean,
        materials: SigningMaterials?,
    ): Outcome {
        val connection = try {
            URL(TtsRequest.baseUrl() + TtsRequest.canonicalPath()).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            Log.w(TAG, "request failed: ${e.message}")
            return Outcome(STATUS_FAILED, null)
        }
        // Stored before connecting, so supersede() can disconnect a request that is still blocked
        // on connect or read.
        request.connection = connection
        return try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            val body = TtsRequest.body(request.text, request.speaker).toByteArray(Charsets.UTF_8)
            if (signed) {
                val signing = checkNotNull(materials)
                // The hash covers the exact bytes written below; the body must not change after
                // hashing, or the signature no longer matches.
                val hash = TtsCrypto.sha256Base64(body)
                // In seconds, not milliseconds.
                val timestamp = System.currentTimeMillis() / 1000
                val canonical = TtsCrypto.canonicalString(
                    method = "POST",
                    path = TtsRequest.canonicalPath(),
                    timestamp = timestamp,
                    bodyHash = hash,
                )
                val signature = TtsCrypto.sign(signing.devicePrivateKey, canonical)
                connection.setRequestProperty("X-Device-ID", signing.deviceID)
                connection.setRequestProperty("X-Timestamp", timestamp.toString())
                connection.setRequestProperty("X-Body-SHA256", hash)
                connection.setRequestProperty(
                    "X-Signature",
                    Base64.getEncoder().encodeToString(signature),
                )
            }
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // The body of a failed response is never read; only the status matters to the caller.
            if (status !in 200..299) {
                return Outcome(status, null)
            }
            // An empty body counts as no audio.
            val response = connection.inputStream.use { it.readBytes() }
            if (response.isEmpty()) {
                Log.w(TAG, "service returned empty body")
                Outcome(status, null)
            } else {
                Outcome(status, response)
            }
        } catch (e: Exception) {
            Log.w(TAG, "request failed: ${e.message}")
            Outcome(STATUS_FAILED, null)
        } finally {
            connection.disconnect()
            request.connection = null
        }
    }

    // ---- device key and service registration ----

    /** Obtain the device key and make sure the service knows it. */
    private fun ensureSigningMaterials(rotateKey: Boolean = false): SigningMaterials? {
        if (!rotateKey) {
            signingMaterials?.let { return it }
        }
        val identity = try {
            deviceIdentity.obtain()
        } catch (e: Exception) {
            Log.w(TAG, "device key unavailable: ${e.message}")
            return null
        }
        val response = deviceRegistry.register(
            deviceID = signatureState.deviceID(),
            publicKeyPem = TtsCrypto.publicKeyPem(identity.publicKey),
            chainPem = identity.attestationChain.map { TtsCrypto.certificatePem(it) },
        )
        // A null response makes the status null, which is outside 200..299, so it counts as a
        // failure and is logged as "network".
        if (response?.status !in 200..299) {
            val reason = response?.status ?: "network"
            val detail = if (response != null && response.detail != null) {
                " (${response.detail})"
            } else {
                ""
            }
            Log.w(TAG, "device registration in service failed: $reason$detail")
            return null
        }
        // Materials are cached only after the service accepts the registration; a failed
        // registration or rotation leaves the previous value in place.
        val materials = SigningMaterials(identity.privateKey, signatureState.deviceID())
        signingMaterials = materials
        return materials
    }

    // ---- signature mode ----

    /** Remember and persist the signature mode. */
    private fun setSignatureRequired(required: Boolean) {
        // No change means no write to storage and no log line.
        if (signatureRequired == required) {
            return
        }
        signatureRequired = required
        signatureState.saveSignatureRequired(required)
        Log.i(TAG, "signature mode: ${if (required) "signed" else "unsigned"}")
    }

    /**
     * While in the signed mode, send an unsigned probe request at most once
     * per [PROBE_COOLDOWN_MS]. If the service lets it past authorization, the
     * client switches to the unsigned mode.
     */
    private fun probeUnsignedModeIfDue() {
        if (!signatureRequired) {
            return
        }
        val now = System.currentTimeMillis()
        // The cooldown is 600_000 ms, 10 minutes.
        if (now - signatureState.loadLastProbeAt() < PROBE_COOLDOWN_MS) {
            return
        }
        // Stamped before the attempt: a failure or an outage is retried only
        // after the cooldown.
        signatureState.saveLastProbeAt(now)
        probeExecutor.execute {
            if (!alive) {
                return@execute
            }
            networkTracker.begin()
            try {
                val outcome =
                    execute(ActiveRequest(" ", TtsSpeaker.DEFAULT), signed = false, materials = null)
                val unsigned = when (outcome.status) {
                    in 200..299 -> true   // the service accepts unsigned requests
                    in 400..499 -> !isAuthRejection(outcome.status)   // a query error still got past authorization
                    else -> false   // an outage does not change the mode
                }
                if (unsigned) {
                    setSignatureRequired(false)
                }
            } finally {
                networkTracker.end()
            }
        }
    }

    private val Outcome.isAuthRejection: Boolean
        get() = isAuthRejection(status)

    private fun isAuthRejection(status: Int): Boolean {
        return status == STATUS_UNAUTHORIZED || status == STATUS_FORBIDDEN
    }

    /**
     * The request in flight; its connection is kept so that a newer request
     * or a stop can cut it off. The connection is written on the worker thread
     * and read from the caller's thread, hence it is volatile.
     */
    private class ActiveRequest(val text: String, val speaker: TtsSpeaker) {
        @Volatile
        var connection: HttpURLConnection? = null

        /** Abort the pending request by disconnecting its connection. */
        fun supersede() {
            synchronized(this) {
                connection?.disconnect()
                connection = null
            }
        }
    }

    private class SigningMaterials(
        val devicePrivateKey: PrivateKey,
        val deviceID: String,
    )

    /**
     * body is null for a non-2xx status, a failed request and an empty response.
     */
    private class Outcome(val status: Int, val body: ByteArray?)

    companion object {
        private const val TAG = "TtsClient"

        /** Connect and read timeout. */
        private const val TIMEOUT_MS = 20_000

        /** Minimum interval between probes of the unsigned mode. */
        private const val PROBE_COOLDOWN_MS = 600_000L

        // Authorization rejections.
        private const val STATUS_UNAUTHORIZED = 401
        private const val STATUS_FORBIDDEN = 403

        // No HTTP status: the request did not complete.
        private const val STATUS_FAILED = 0
    }
}
