/*
 * Assembles the parts of a signed request: the body's SHA-256 in Base64 fills the last line of the
 * four-line canonical text, which is then signed with ECDSA over SHA-256. Keys and certificates
 * become PEM text in the form DeviceRegistry posts.
 */
package com.dordabex.letters

import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.Certificate
import java.util.Base64

/** Hashes, signatures and PEM texts of the signed requests to the speech service. */
object TtsCrypto {

    /**
     * Standard Base64 with padding and no line breaks; a 32-byte digest always yields 44
     * characters.
     */
    fun sha256Base64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** The signed text: the four values one to a line. */
    fun canonicalString(method: String, path: String, timestamp: Long, bodyHash: String): String =
        "$method\n$path\n$timestamp\n$bodyHash"

    /**
     * Returns the DER-encoded signature that Java's SHA256withECDSA produces.
     */
    fun sign(privateKey: PrivateKey, canonical: String): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(canonical.toByteArray(Charsets.UTF_8))
            sign()
        }

    fun publicKeyPem(publicKey: PublicKey): String = pem("PUBLIC KEY", publicKey.encoded)

    fun certificatePem(certificate: Certificate): String = pem("CERTIFICATE", certificate.encoded)

    private fun pem(type: String, der: ByteArray): String {
        // The MIME encoder breaks the Base64 into 64-character lines joined by \n and adds no
        // final newline, hence the one written before END.
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)
        return "-----BEGIN $type-----\n$body\n-----END $type-----\n"
    }
}
