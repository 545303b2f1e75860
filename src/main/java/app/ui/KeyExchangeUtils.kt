package app.ui

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Key exchange of a call: each side makes an EC P-256 key pair and sends its public key
 * (X.509, Base64 NO_WRAP); both then derive the same session key by ECDH, bound to the call id
 * and to the offer and answer descriptions with HKDF-SHA256.
 */
object KeyExchangeUtils {

    /** The room of the chat screen in front, or null; its new messages add no unread count. */
    @Volatile
    var activeRoomId: String? = null

    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * Throws if the peer key is not a valid EC public key on the same curve, so a bad key fails
     * the exchange. The result is 32 bytes.
     */
    fun deriveSessionKey(
        localKeyPair: KeyPair,
        peerPublicKeyB64: String,
        callId: String,
        offerSdp: String,
        answerSdp: String,
    ): ByteArray {
        val peerKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(peerPublicKeyB64, Base64.NO_WRAP)))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(localKeyPair.private)
            doPhase(peerKey, true)
            generateSecret()
        }
        // HKDF (RFC 5869): extract with the call id as salt, then one expand block whose info
        // is the hashes of both descriptions.
        val prk = hmac(callId.toByteArray(Charsets.UTF_8), secret)
        return hmac(prk, sha256(offerSdp) + sha256(answerSdp) + byteArrayOf(1))
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(if (key.isEmpty()) ByteArray(32) else key, "HmacSHA256"))
            doFinal(data)
        }

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
}
