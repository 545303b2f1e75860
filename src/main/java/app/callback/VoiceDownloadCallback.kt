package app.callback

import android.content.Context
import app.media.VoiceCache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * OkHttp callback of a voice-message download (kind 23, VoiceCache.loadVoice): the body is written
 * to a temp file beside the cache file and renamed into place, so a half-written file is never
 * taken for a cached one. Waiters get the file, or null on any failure.
 */
class VoiceDownloadCallback(
    private val kind: Int,
    private val url: String,
    private val context: Context
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        VoiceCache.deliverCallbacks(null, url)
    }

    override fun onResponse(call: Call, response: Response) {
        val file = runCatching {
            response.use {
                check(it.isSuccessful) { "HTTP ${it.code}" }
                val target = VoiceCache.cacheFileFor(context, url)
                target.parentFile?.mkdirs()
                val temp = File(target.parentFile, target.name + ".part")
                temp.outputStream().use { out -> it.body!!.byteStream().use { input -> input.copyTo(out) } }
                check(temp.length() > 0L && temp.renameTo(target)) { "empty download" }
                target
            }
        }.getOrNull()
        VoiceCache.deliverCallbacks(file, url)
    }
}
