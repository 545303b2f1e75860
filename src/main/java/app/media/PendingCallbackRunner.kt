package app.media

import java.io.File

/**
 * Hands one finished file (null when the fetch failed) to every waiting callback, in the order
 * they were queued. Posted to the main thread: kind 2 by VoiceCache, kind 0 by the media cache's
 * downloads and its thumbnail job; both kinds deliver alike.
 */
class PendingCallbackRunner(
    private val callbacks: List<((File?) -> Unit)?>,
    private val file: File?,
    private val kind: Int
) : Runnable {
    override fun run() {
        callbacks.forEach { it?.invoke(file) }
    }
}
