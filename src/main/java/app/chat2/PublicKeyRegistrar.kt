/*
 * Sends the call answer with this device's public key, Base64-encoded without line breaks; on
 * failure it shows the error and ends the call as connect_failed.
 */
package app.chat2

import android.util.Base64
import android.widget.Toast
import com.cysara.xiuliao.IncomingCallActivity

class PublicKeyRegistrar(
    private val activity: IncomingCallActivity,
    private val answerSdp: String,
) {
    suspend fun run() {
        val pair = activity.keyPair
        val publicKey = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        activity.repository.answerCall(activity.callId, answerSdp, publicKey)
            .onFailure {
                Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
                activity.endCall("connect_failed")
            }
    }
}
