// Stand-in for the device's AndroidKeyStore (Robolectric has none): the "AndroidKeyStore" KeyStore and
// EC KeyPairGenerator, keeping keys in this process with a self-signed certificate. A key made with an
// attestation challenge gets the key attestation extension, which says the key is kept in software.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap

/** The process-wide key store; [install] puts it first among the providers, [clear] forgets all keys. */
object AndroidKeyStoreProvider {

    private const val NAME = "AndroidKeyStore"
    /** ecdsa-with-SHA256, the certificate's signature algorithm (DER AlgorithmIdentifier content). */
    private const val ECDSA_SHA256_OID = "06082a8648ce3d040302"
    /** id-at-commonName. */
    private const val CN_OID = "0603550403"
    /** The platform's key attestation extension, 1.3.6.1.4.1.11129.2.1.17. */
    private const val KEY_ATTESTATION_OID = "060a2b06010401d679020111"
    private const val VALID_DAYS = 3650L

    /** Android's curve names that the JDK's providers know by another name. */
    private val CURVES = mapOf("P-256" to "secp256r1")

    private class Entry(val pair: KeyPair, val certificate: X509Certificate)

    private val entries = ConcurrentHashMap<String, Entry>()

    private val provider = object : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(Service(this, "KeyStore", NAME) { Store() })
            putService(Service(this, "KeyPairGenerator", "EC") { Generator() })
        }
    }

    /** Registers the provider at position 1, once per class loader. */
    fun install() {
        if (Security.getProvider(NAME) !== provider) {
            Security.removeProvider(NAME)
            Security.insertProviderAt(provider, 1)
        }
    }

    fun clear() = entries.clear()

    private class Service(provider: Provider, type: String, algorithm: String, val create: () -> Any) :
        Provider.Service(provider, type, algorithm, "stubs.AndroidKeyStoreProvider", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.pair?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.certificate?.notBefore
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Generates with the next provider's EC generator and keeps the pair under the spec's alias. */
    private class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val curve = (spec.algorithmParameterSpec as ECGenParameterSpec).name
            // The next EC provider (Conscrypt under Robolectric, whose EC parameters also break SunEC's generator).
            val software = Security.getProviders("KeyPairGenerator.EC").first { it !== provider }
            val pair = KeyPairGenerator.getInstance("EC", software)
                .apply { initialize(ECGenParameterSpec(CURVES[curve] ?: curve)) }
                .generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair, selfSigned(pair, spec.keystoreAlias, spec.attestationChallenge))
            return pair
        }
    }

    /**
     * A v3 X.509 certificate of the pair's public key, signed with its own private key. With a [challenge] it
     * carries a key description: version 3, software security level, Keymaster 4, the challenge, no unique id
     * and empty authorization lists.
     */
    private fun selfSigned(pair: KeyPair, commonName: String, challenge: ByteArray?): X509Certificate {
        val hex = HexFormat.of()
        val algorithm = der(0x30, hex.parseHex(ECDSA_SHA256_OID))
        val name = der(0x30, der(0x31, der(0x30, hex.parseHex(CN_OID), der(0x0C, commonName.toByteArray()))))
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val validity = der(0x30, utcTime(now), utcTime(now.plus(VALID_DAYS, ChronoUnit.DAYS)))
        val serial = der(0x02, byteArrayOf(1))
        val version = der(0xA0, der(0x02, byteArrayOf(2)))
        val extensions = challenge?.let {
            val description = der(
                0x30, der(0x02, byteArrayOf(3)), der(0x0A, byteArrayOf(0)), der(0x02, byteArrayOf(4)),
                der(0x0A, byteArrayOf(0)), der(0x04, it), der(0x04), der(0x30), der(0x30),
            )
            der(0xA3, der(0x30, der(0x30, hex.parseHex(KEY_ATTESTATION_OID), der(0x04, description))))
        } ?: ByteArray(0)
        val tbs = der(0x30, version, serial, algorithm, name, validity, name, pair.public.encoded, extensions)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(pair.private)
            update(tbs)
            sign()
        }
        val certificate = der(0x30, tbs, algorithm, der(0x03, byteArrayOf(0), signature))
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificate)) as X509Certificate
    }

    private fun utcTime(instant: Instant): ByteArray =
        der(0x17, DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC).format(instant).toByteArray())

    /** One DER value: tag, definite length, then the parts' bytes. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val content = parts.fold(ByteArray(0)) { all, part -> all + part }
        val n = content.size
        val length = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + content
    }
}
