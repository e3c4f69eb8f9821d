/*
 * Provides a signing key pair kept in the Android Keystore under one fixed alias, reusing it when
 * present. Otherwise it generates a P-256 EC key that needs no user authentication. Generation
 * first tries with an attestation challenge and, if that throws, once more without one. If both
 * attempts fail, obtain throws IllegalStateException. Identity.attested reports whether the leaf
 * certificate carries the attestation extension.
 */
package com.dordabex.letters

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

class DeviceIdentity {

    /**
     * The chain may be empty when the keystore holds none for the alias.
     */
    class Identity(
        val privateKey: PrivateKey,
        val publicKey: PublicKey,
        val attestationChain: List<Certificate>,
    ) {
        /**
         * False for an empty chain, a non-X.509 leaf, or a leaf without the extension; only the
         * first certificate is checked.
         */
        val attested: Boolean
            get() = (attestationChain.firstOrNull() as? X509Certificate)
                ?.getExtensionValue(ATTESTATION_EXTENSION_OID) != null
    }

    fun obtain(): Identity {
        val ks = KeyStore.getInstance(KEYSTORE_NAME).apply { load(null) }

        val existingKey = ks.getKey(ALIAS, null)
        // An existing entry is reused only if it has both a private key and a certificate with a
        // public key; otherwise a new key is generated under the same alias.
        if (existingKey is PrivateKey) {
            val chain = ks.getCertificateChain(ALIAS)?.toList() ?: emptyList()
            val publicKey = ks.getCertificate(ALIAS)?.publicKey
            if (publicKey != null) {
                return Identity(existingKey, publicKey, chain)
            }
        }

        // First try with an attestation challenge, then without.
        for (attest in GENERATION_ATTEMPTS) {
            try {
                val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_NAME)
                val spec = KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN,
                )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
                    .setUserAuthenticationRequired(false)
                    .apply {
                        if (attest) setAttestationChallenge(ATTESTATION_CHALLENGE.toByteArray())
                    }
                    .build()
                generator.initialize(spec)
                val pair = generator.generateKeyPair()
                // The generator returns only the key pair, so the certificate chain is read from
                // the keystore entry it just created.
                val chain = ks.getCertificateChain(ALIAS)?.toList() ?: emptyList()
                Log.i(TAG, "device key generated in Android Keystore: attestation=$attest")
                return Identity(pair.private, pair.public, chain)
            } catch (e: Exception) {
                // Any failure is logged, and the loop moves on to the next attempt.
                Log.w(TAG, "key generation failed (attestation=$attest): ${e.message}")
            }
        }
        error("cannot generate device key in Android Keystore")
    }

    private companion object {
        const val ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17"

        private const val TAG = "DeviceIdentity"
        private const val KEYSTORE_NAME = "AndroidKeyStore"
        private const val ALIAS = "tts_device_key"
        private const val CURVE = "P-256"
        /**
         * Its bytes, encoded as UTF-8 by toByteArray, are the fixed challenge passed to
         * attestation.
         */
        private const val ATTESTATION_CHALLENGE = "dordabex-letters-tts-v1"
        private val GENERATION_ATTEMPTS = listOf(true, false)
    }
}
