/*
 * Caches voice messages on disk under names derived from a SHA-256 of their URL, and shares one
 * download among concurrent requests for the same URL. loadVoice answers from the cache when a
 * non-empty file exists. Otherwise the first caller registers a callback list in pendingCallbacks
 * and enqueues the download, and later callers only join that list. deliverCallbacks removes the
 * list and posts it to the main thread, so each waiting callback fires at most once per download.
 */
package app.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.callback.VoiceDownloadCallback
import app.net.TokenRefresher
import app.remote.SessionStore
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest

object VoiceCache {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Guards [pendingCallbacks] and the lazy creation of [downloader]. */
    private val lock = Any()
    /**
     * A list may be empty when callers passed a null callback. The key's presence alone marks a
     * download in flight.
     */
    private val pendingCallbacks = mutableMapOf<String, MutableList<((File?) -> Unit)?>>()

    @Volatile
    private var downloader: OkHttpClient? = null

    /** Hands [file] (null when the download failed) to every callback still waiting for [url], on the main thread. */
    fun deliverCallbacks(file: File?, url: String) {
        val callbacks: List<((File?) -> Unit)?>
        synchronized(lock) {
            // Removing the entry under the lock means a later loadVoice for the same url starts a
            // fresh download instead of joining a finished one.
            callbacks = pendingCallbacks.remove(url) ?: emptyList()
        }
        if (callbacks.isNotEmpty()) {
            mainHandler.post(PendingCallbackRunner(callbacks, file, 2))
        }
    }

    fun cacheFileFor(context: Context, url: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so every file name is 64 characters plus
        // .m4a.
        val hex = hash.joinToString("") { byte -> "%02x".format(byte) }
        val cacheRoot = File(context.cacheDir, "voice_messages")
        return File(cacheRoot, "$hex.m4a")
    }

    fun getCachedFile(context: Context, url: String): File? {
        val file = cacheFileFor(context, url)
        // A zero-length file counts as missing, so an empty leftover is downloaded again.
        return if (file.isFile && file.length() > 0L) file else null
    }

    /**
     * Passes the cached file for [url] to [callback], downloading it first when needed.
     * Requests for the same url share one download; non-http urls get null.
     */
    fun loadVoice(context: Context, url: String, callback: ((File?) -> Unit)?) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Rejected and cached results reach the callback synchronously on the calling thread,
            // whereas delivered downloads arrive on the main thread.
            callback?.invoke(null)
            return
        }

        val cached = getCachedFile(context, url)
        if (cached != null) {
            callback?.invoke(cached)
            return
        }

        synchronized(lock) {
            val existing = pendingCallbacks[url]
            if (existing != null) {
                if (callback != null) existing.add(callback)
                return
            }
            pendingCallbacks[url] = mutableListOf<((File?) -> Unit)?>().apply {
                if (callback != null) add(callback)
            }
        }

        val applicationContext = context.applicationContext
        val request = Request.Builder()
            .url(url)
            .build()
        // The volatile read skips the lock once the client exists, and the second check inside the
        // lock stops two threads from building separate clients.
        val downloader = this.downloader ?: synchronized(lock) {
            this.downloader ?: TokenRefresher.createHttpClient(
                SessionStore(applicationContext.applicationContext),
                false
            ).also { this.downloader = it }
        }

        downloader.newCall(request)
            .enqueue(VoiceDownloadCallback(23, url, applicationContext))
    }
}
