/*
 * A Runnable that reposts itself on the activity's handler: kind 0 shows the elapsed call time
 * once a second, and any other kind replays the ringback tone. Each run stops reposting once ended
 * is set.
 */
package app.chat2

import android.media.ToneGenerator
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.R

class CallTimerTask(
    val activity: IncomingCallActivity,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { // elapsed time ticker
                with(activity) {
                    if (connectedAt <= 0L || ended) return
                    // Whole seconds since connectedAt, truncated, so 125 s shows as "02:05".
                    val sec = ((SystemClock.elapsedRealtime() - connectedAt) / 1000L).toInt()
                    findViewById<TextView>(R.id.callStatus).apply {
                        visibility = View.VISIBLE
                        text = String.format("%02d:%02d", sec / 60, sec % 60)
                    }
                    handler.postDelayed(this@CallTimerTask, 1000)
                }
            }
            else -> { // loop the ringback tone
                with(activity) {
                    if (ended) return
                    val generator = toneGenerator ?: return
                    generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1400)
                    // The 1400 ms tone restarts every 2600 ms for outgoing calls and every 2100 ms
                    // otherwise, leaving 1200 or 700 ms of silence.
                    handler.postDelayed(this@CallTimerTask, if (isOutgoing) 2600L else 2100L)
                }
            }
        }
    }
}
