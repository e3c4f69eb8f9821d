// Stand-in for the online speech (TTS) service: /snd/register and /snd/tts on 127.0.0.1,
// speaking with Debian's espeak-ng.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/** The speech service on 127.0.0.1:[port] (0 picks a free port); [requireSignatures] turns on the signed mode. */
class SpeechService(port: Int = 0, private val requireSignatures: Boolean = false) {

    private val server = HttpServer.create(InetSocketAddress(HOST, port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(THREADS)
    private val keys = ConcurrentHashMap<String, PublicKey>()
    private val texts = mutableListOf<String>()
    private val registerCalls = AtomicInteger()
    private val refused = AtomicInteger()

    val port: Int get() = server.address.port
    val base: String get() = "http://$HOST:$port"

    /** The "text" of each accepted /snd/tts request, in order of arrival. */
    val ttsTexts: List<String> get() = synchronized(texts) { texts.toList() }

    /** How many /snd/register calls came in. */
    val registrations: Int get() = registerCalls.get()

    /** How many /snd/tts requests were refused with 401 or 403. */
    val refusals: Int get() = refused.get()

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                val body = exchange.requestBody.readBytes()
                when (exchange.requestMethod to exchange.requestURI.path) {
                    "POST" to REGISTER_PATH -> register(exchange, body)
                    "POST" to TTS_PATH -> tts(exchange, body)
                    else -> reply(exchange, 404, detail("not found"))
                }
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = server.start()

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun register(exchange: HttpExchange, body: ByteArray) {
        registerCalls.incrementAndGet()
        val parsed = runCatching {
            val json = JSONObject(String(body, Charsets.UTF_8))
            val der = Base64.getMimeDecoder().decode(
                json.getString("public_key").replace(Regex("-----[A-Z ]+-----"), "")
            )
            json.getString("device_id") to KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        }
        parsed.onSuccess { (deviceID, key) ->
            keys[deviceID] = key
            reply(exchange, 200, JSONObject().put("status", "ok").toString().toByteArray())
        }.onFailure { reply(exchange, 400, detail("bad registration: ${it.message}")) }
    }

    private fun tts(exchange: HttpExchange, body: ByteArray) {
        if (requireSignatures) {
            val status = signatureStatus(exchange, body)
            if (status != 200) {
                refused.incrementAndGet()
                return reply(exchange, status, detail(if (status == 401) "signature required" else "bad signature"))
            }
        }
        val json = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()
        val text = json?.optString("text").orEmpty()
        val voice = VOICES[json?.optString("speaker")]
        if (text.isBlank() || voice == null) return reply(exchange, 400, detail("bad text or speaker"))
        synchronized(texts) { texts += text }
        val wav = runCatching { speak(voice, text.replace("+", "")) }.getOrNull()
            ?: return reply(exchange, 500, detail("espeak-ng failed"))
        exchange.responseHeaders.set("Content-Type", "audio/wav")
        reply(exchange, 200, wav)
    }

    /** 401 for missing headers or an unknown device, 403 for a wrong hash, time or signature, else 200. */
    private fun signatureStatus(exchange: HttpExchange, body: ByteArray): Int {
        val headers = exchange.requestHeaders
        val deviceID = headers.getFirst("X-Device-ID")
        val timestamp = headers.getFirst("X-Timestamp")
        val hash = headers.getFirst("X-Body-SHA256")
        val signature = headers.getFirst("X-Signature")
        val key = deviceID?.let { keys[it] }
        if (key == null || timestamp == null || hash == null || signature == null) return 401
        val bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body))
        val seconds = timestamp.toLongOrNull() ?: return 403
        if (hash != bodyHash || abs(System.currentTimeMillis() / 1000 - seconds) > MAX_SKEW_S) return 403
        val verified = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update("POST\n$TTS_PATH\n$timestamp\n$hash".toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signature))
            }
        }.getOrDefault(false)
        return if (verified) 200 else 403
    }

    /**
     * The WAV espeak-ng writes to a file, so that its header carries the real sizes; the text goes
     * in as UTF-8 on stdin, whatever the locale. Null when it fails.
     */
    private fun speak(voice: String, text: String): ByteArray? {
        val file = File.createTempFile("speech", ".wav")
        try {
            val process = ProcessBuilder("espeak-ng", "-b", "1", "-v", voice, "-w", file.path, "--stdin")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            process.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            if (process.waitFor() != 0) return null
            return file.readBytes().takeIf { it.isNotEmpty() }
        } finally {
            file.delete()
        }
    }

    private fun detail(message: String) = JSONObject().put("detail", message).toString().toByteArray()

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        if (!exchange.responseHeaders.containsKey("Content-Type")) {
            exchange.responseHeaders.set("Content-Type", "application/json")
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private const val HOST = "127.0.0.1"
        private const val THREADS = 4
        private const val REGISTER_PATH = "/snd/register"
        private const val TTS_PATH = "/snd/tts"
        private const val MAX_SKEW_S = 300L

        /** espeak-ng voice per speaker: a female and a male Russian voice. */
        private val VOICES = mapOf("xenia" to "ru+f3", "eugene" to "ru")
    }
}

/** Standalone start: `[port] [--signed]`; prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    val service = SpeechService(
        port = args.firstOrNull { it != "--signed" }?.toInt() ?: 0,
        requireSignatures = "--signed" in args,
    )
    service.start()
    println(service.base)
}
