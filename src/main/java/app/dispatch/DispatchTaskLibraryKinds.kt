// Library-internal branches split out of DispatchTask.kt that nothing in the app reaches, kept out of the build.
package app.dispatch

import android.graphics.Bitmap
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.os.Handler
import android.os.SystemClock
import android.util.ArrayMap
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.media3.ui.PlayerView
import com.google.android.material.textfield.TextInputEditText
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.IncomingCallActivity
import com.cysara.xiuliao.LoginActivity
import com.cysara.xiuliao.MainActivity
import org.webrtc.PeerConnection
import app.chat2.CallTimerTask
import app.chat.model.ChatMessage
import app.chat.model.PinnedMessageItem
import app.chat.model.RealtimeMessageDeletedEvent
import app.chat.model.RealtimeMessagePinsEvent
import app.chat.model.RealtimeReceiptEvent
import app.chat.model.RoomProfile
import app.chat3.MessageAdapter

/**
 * Runnable that performs one of several deferred actions, selected by [kind],
 * on [target] with [argument].
 */
public final class DispatchTask(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    /**
     * Any kind outside 0 to 28 falls to the last branch, which casts target to t.k_2 and argument
     * to G.r_2, so unknown kinds fail with a cast error unless they carry those types.
     */
    public override fun run() {
        when (kind) {
            0 -> {
                val owner = target as k1.b0_2
                val value = argument as d1.k0_2?
                val resolved = if (value == null) d1.k0_2.a(value) else value
                owner.e.a(resolved)
            }
            1 -> {
                ((target as H1.c_2).w as k1.g0_2).d.a(argument as d1.k0_2)
            }
            2 -> {
                val action = argument as k1.p0_2
                val handler = target as k1.q0_2
                try {
                    action.run()
                } catch (e: Exception) {
                    handler.e(e)
                }
            }
            3 -> {
                val owner = target as G.m_2
                val value = argument as k2.i0_2
                val task = A.A_2(owner, value)
                (owner.v as g1.q_2).e(-1, task)
            }
            4 -> {
                val owner = target as k2.h0_2
                val bitmap = argument as Bitmap
                owner.i(bitmap)
            }
            5 -> {
                val owner = target as k2.o0_2
                val values = (argument as F3.L_2).g()
                val pending = owner.d
                val first = pending.b as String?
                val second = pending.c as String?
                val session = owner.e.v as k2.k0_2
                (session.q.n as F3.L_2).d(values)
                val settings = session.q
                // A null value keeps the setting already stored.
                if (first != null) {
                    settings.f = first
                }
                if (second != null) {
                    settings.l = second
                }
                session.s = null
                val state = session.w
                if (state != 1) {
                    if (state == 2) {
                        session.t = null
                        session.w = 3
                        k2.a0.t
                        throw NullPointerException()
                    }
                    if (state == 3) {
                        session.w = 4
                        throw NullPointerException()
                    }
                    if (state != 5) {
                        if (state == 6) {
                            settings.m = 1
                            k2.k0_2.a(session)
                        } else {
                            k2.k0_2.a(session)
                        }
                        return
                    }
                    session.w = 6
                    val composition = session.u
                    (composition.a.get(0) as k2.B_2).a.get(0) as k2.A_2
                    throw NullPointerException()
                }
                session.w = 2
                val composition = session.u
                val builder = composition.b()
                val sequences = ArrayList<k2.B_2>()
                var index = 0
                while (true) {
                    val source = composition.a
                    if (index >= source.size) {
                        break
                    }
                    val items = (source.get(index) as k2.B_2).a
                    val edited = ArrayList<k2.A_2>()
                    for (itemIndex in 0 until items.x) {
                        val item = items.get(itemIndex) as k2.A_2
                        val itemBuilder = item.a()
                        if (itemIndex == 0) {
                            val mediaItem = item.a
                            val clipping = mediaItem.e.a()
                            val start = mediaItem.e.a
                            val shifted = g1.B_2.I(g1.B_2.T(0L) + start)
                            // The shifted start must not be negative.
                            g1.a_2.e(shifted >= 0L)
                            clipping.a = shifted
                            val clipped = d1.y_2(clipping)
                            val mediaBuilder = mediaItem.a()
                            mediaBuilder.d = clipped.a()
                            itemBuilder.a = mediaBuilder.a()
                        }
                        // Every item gets b = true, but only the first item of each sequence has
                        // its clipping start changed.
                        itemBuilder.b = true
                        edited.add(
                            k2.A_2(
                                itemBuilder.a,
                                itemBuilder.b,
                                itemBuilder.c,
                                itemBuilder.d,
                                itemBuilder.e,
                                itemBuilder.f
                            )
                        )
                    }
                    sequences.add(k2.B_2(T1.h_2(edited)))
                    index++
                }
                // An empty composition fails here, before the builder is used.
                g1.a_2.d("The composition must contain at least one EditedMediaItemSequence.", !sequences.isEmpty())
                builder.a = F3.N_2.j(sequences)
                builder.a()
                val muxer = session.t
                // The muxer must be in state 1 before it moves to 2.
                g1.a_2.m(muxer.n == 1)
                muxer.n = 2
                throw NullPointerException()
            }
            6 -> {
                val player = target as app.ui.insets.C_2
                val update = argument as g2.w_2
                // The pending count drops by update.c, and the update is applied only when it
                // reaches zero. Until then E0 and F0 keep the latest discontinuity flag seen.
                player.D0 -= update.c
                val pending = player.D0
                if (update.d) {
                    player.E0 = update.e
                    player.F0 = true
                }
                if (pending == 0) {
                    val timeline = (update.f as l1.a0).a
                    // When the timeline goes from non-empty to empty, d1_3 and e1 are reset to -1
                    // and 0.
                    if (!player.c1.a.p() && timeline.p()) {
                        player.d1_3 = -1
                        player.e1 = 0L
                    }
                    if (!timeline.p()) {
                        val timelines = (timeline as l1.f0_2).h.asList()
                        // Sizes must match because entries are assigned by index.
                        g1.a_2.m(timelines.size == player.l0.size)
                        for (i in 0 until timelines.size) {
                            (player.l0.get(i) as app.ui.insets.B_2).b = timelines.get(i) as d1.b0_2
                        }
                    }
                    var positionChanged = true
                    // -9223372036854775807 is Long.MIN_VALUE + 1. It is passed unchanged whenever
                    // no position is computed.
                    var position = -9223372036854775807L
                    if (player.F0) {
                        val info = update.f as l1.a0
                        // The same period and position as the current state count as no position
                        // change.
                        if (info.b.equals(player.c1.b) && info.d == player.c1.s) {
                            positionChanged = false
                        }
                        if (positionChanged) {
                            if (!timeline.p() && !info.b.b()) {
                                val period = player.k0
                                timeline.g(info.b.a, period)
                                // Example: info.d = 5000 and period.e = 2000 give a position of
                                // 7000.
                                position = info.d + period.e
                            } else {
                                position = info.d
                            }
                        }
                    } else {
                        position = -9223372036854775807L
                        positionChanged = false
                    }
                    // Cleared so the next batch of updates starts without a carried-over
                    // discontinuity.
                    player.F0 = false
                    player.k0(update.f as l1.a0, 1, positionChanged, player.E0, position, -1, false)
                }
            }
            7 -> {
                val message = argument as l1.d0_2
                try {
                    // The empty synchronized block takes and releases the message's monitor, so
                    // writes made under that lock are visible on this thread before delivery.
                    synchronized(message) {}
                    try {
                        message.a.c(message.c, message.d)
                    } finally {
                        // The message is marked in finally, so it is marked even when delivery
                        // throws.
                        message.a(true)
                    }
                } catch (e: l1.n_2) {
                    // The failure is logged, then rethrown unchecked so it still reaches the
                    // running thread.
                    g1.a_2.B("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    throw RuntimeException(e)
                }
            }
            8 -> {
                PlayerView.a(target as PlayerView, argument as Bitmap)
            }
            9 -> {
                val event = argument as TrackChangeEvent
                (target as m1.h_2).d.reportTrackChangeEvent(event)
            }
            10 -> {
                val event = argument as NetworkEvent
                (target as m1.h_2).d.reportNetworkEvent(event)
            }
            11 -> {
                val event = argument as PlaybackErrorEvent
                (target as m1.h_2).d.reportPlaybackErrorEvent(event)
            }
            12 -> {
                val metrics = argument as PlaybackMetrics
                (target as m1.h_2).d.reportPlaybackMetrics(metrics)
            }
            13 -> {
                val event = argument as PlaybackStateEvent
                (target as m1.h_2).d.reportPlaybackStateEvent(event)
            }
            14 -> {
                val listener = target as n1.g_2
                val event = argument as l1.f_2
                // The empty block acquires the event's monitor so writes made under that lock are
                // visible here.
                synchronized(event) {}
                val owner = listener.b
                g1.B_2.a
                val collector = owner.c.o0
                collector.L(collector.I(collector.x.f as s1.A_2?), 1013, m1.b_2(9))
            }
            15 -> {
                val payload = argument as n1.h_2
                val dispatcher = ((target as m.e_2).v as n1.y_2).B1
                val handler: Handler? = dispatcher.a
                // With no handler the payload is dropped without error.
                if (handler != null) {
                    handler.post(n1.f_2(dispatcher, payload, 9))
                }
            }
            16 -> {
                val action = target as Runnable
                val done = argument as h.q_2
                try {
                    action.run()
                } finally {
                    done.a()
                }
            }
            25 -> {
                val owner = target as s0.F_2
                val views = argument as Array<View>
                // A tag key of -1 turns that step off. If p and q are equal, the tag ends up
                // cleared because clearing runs second.
                if (owner.p != -1) {
                    for (view in views) {
                        view.setTag(owner.p, System.nanoTime())
                    }
                }
                if (owner.q != -1) {
                    for (view in views) {
                        view.setTag(owner.q, null)
                    }
                }
            }
            26 -> {
                (target as g1.h_2).b(argument)
            }
            27 -> {
                (target as s1.T_2).C(argument as z1.y_2)
            }
            28 -> {
                val owner = target as t.k_2
                val value = owner.r()
                K.i.g(I.f_2.L(t.f_2(owner, value)), argument as m0.h_2)
            }
            else -> {
                val registry = (target as t.k_2).y
                val entries = registry.b as HashSet<Any?>
                val entry = argument as G.r_2
                // The entry is removed from both the set and the map so the two stay in step.
                entries.remove(entry)
                (registry.c as ArrayMap<Any?, Any?>).remove(entry)
            }
        }
    }
}
