/*
 * Adapts one object to many callback interfaces: each override casts the untyped `target` to the
 * type that call needs and forwards to it, and `kind` picks a branch where one method serves
 * several uses. A `kind` and `target` that don't match the branch reached fail with
 * ClassCastException only when the callback fires. The kind-0 and kind-6 branches of `u` work
 * together: kind 0 builds a future with a kind-6 instance, whose completer is then kept on the
 * shared object.
 */
package app.adapter

import A.B_2
import A.W_2
import A.c_2
import A.o0_2
import A.p0_2
import J0.C0_2
import J0.H0_2
import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import android.view.View

/**
 * Only `b`, `c`, `e`, `invoke` and `u` read `kind`; the other overrides depend on the type of
 * `target` alone.
 */
class TaskDispatcher(@JvmField val kind: Int, @JvmField val target: Any?) :
    m0.i,
    G.l0_2,
    p3.a_2,
    z1.g_2,
    J0.q_2,
    L4.s_2,
    K.a_2,
    g1.h_2,
    q.a_2,
    h1.s_2,
    k1.o0_2,
    g1.n_2 {

    override fun a(request: d1.k0_2) {
        val holder = target as app.dispatch.Y_2
        val handler = holder.v
        // Wraps the request in a V_2 task (code 0) and hands it to the executor in `handler.f`
        // rather than running it on the caller's thread.
        val task = app.dispatch.V_2(0, handler, request)
        handler.f.execute(task)
    }

    override fun apply_2(source: Any?): Any? {
        val timeUs = source as Long
        val converter = target as d0.z_2
        return converter.o(timeUs)
    }

    override fun b(result: Any?) {
        // Kind 14 passes the result to the designer; every other kind treats it as an error for
        // the node.
        when (kind) {
            14 -> {
                val designer = target as F3.L_2
                val p = result as W1.a_2
                designer.a(p)
            }
            else -> {
                val node = target as k2.n0_2
                val error = result as k2.Q_2
                node.d(error)
            }
        }
    }

    override fun c(imageProxy: G.m0_2) {
        when (kind) {
            1 -> {
                val pool = target as W_2
                // The counter `w` is bumped under lock `c` before the proxy reaches `pool.f`.
                synchronized(pool.c) { pool.w++ }
                pool.f(imageProxy)
            }
            else -> {
                // Images are not expected here; drain and close any that arrive.
                try {
                    val image = imageProxy.d()
                    if (image != null) {
                        A.e_2.f()
                        I.f_2.w0("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        image.close()
                    }
                } catch (ignored: IllegalStateException) {
                }
            }
        }
    }

    override fun d(timestamp: Long): Long {
        val i = target as z1.s_2
        // Scales the timestamp by `i.e` per million and clamps it to 0..j-1; e.g. 2,000,000 with e
        // = 48000 gives 96000, clamped to 49999 if j is 50000.
        val clip = timestamp * i.e / 1000000L
        return g1.B_2.h(clip, 0L, i.j - 1L)
    }

    override fun e(outputIndex: Long, buffer: g1.v_2) {
        when (kind) {
            // Kind 22 routes to `d`, all others to `e`, both with the same `c` field.
            22 -> z1.b_2.d(outputIndex, buffer, (target as g2.E_2).c)
            else -> z1.b_2.e(outputIndex, buffer, (target as g2.E_2).c)
        }
    }

    override fun f(injector: P4.j): L4.t_2 {
        return target as L4.t_2
    }

    override fun g() {
        val handler = target as A3.C_2
        val longClickListener = handler.h0
        val button = handler.x
        T4.d_2.m0(button, longClickListener, button.contentDescription)
    }

    override fun h(inputContentInfo: p0_2, flags: Int, opts: Bundle?): Boolean {
        var opts = opts
        // On API 25+ with flag bit 1 set, `s()` runs first; if it throws, the insert is refused
        // with false. The caller's Bundle is copied before the extra is added, so it is never
        // mutated.
        if (Build.VERSION.SDK_INT >= 25) {
            if (flags and 1 != 0) {
                try {
                    (inputContentInfo.v as L0.g_2).s()
                } catch (e: Exception) {
                    Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                    return false
                }
                val uri = (inputContentInfo.v as L0.g_2).l() as Parcelable
                if (opts == null) {
                    opts = Bundle()
                } else {
                    opts = Bundle(opts)
                }
                opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", uri)
            }
        }
        val designer = inputContentInfo.v as L0.g_2

        // The clip uses `f()` as its description and one item built from `o()`.
        val clipData = ClipData(
            designer.f(),
            ClipData.Item(designer.o()),
        )
        var contentBuilder: J0.c_2
        // API 31+ uses the p0_2 builder; older versions fill a J0.d_2 directly. Both get source
        // value 2.
        if (Build.VERSION.SDK_INT >= 31) {
            contentBuilder = p0_2(clipData, 2)
        } else {
            val builder = J0.d_2()
            contentBuilder = builder
            builder.v = clipData
            builder.w = 2
        }
        contentBuilder.n(designer.v())
        contentBuilder.e(opts)
        val payload = contentBuilder.b()
        val view = target as n.v_2
        // Returns true exactly when `J0.U_2.i` returns null.
        return J0.U_2.i(view, payload) == null
    }

    override fun invoke(position: Any?) {
        when (kind) {
            // Kind 25 comes from the secondary constructor and does nothing.
            25 -> {
                // This listener ignores the event.
            }
            28 -> {
                val release = target as d1.I_2
                val writer = position as d1.T_2
                writer.i(release)
            }
            else -> {
                val timeUs = target as d1.g0_2
                val buffer = position as d1.T_2
                buffer.u(timeUs)
            }
        }
    }

    override fun o(view: View, insets: H0_2): H0_2 {
        val provider = target as M0.e_2
        val impl: C0_2 = insets.a
        // Both values combine the results of `h` (or `i`) for 519 and 64 via `B0.c_2.b`.
        val systemInsets = B0.c_2.b(impl.h(519), impl.h(64))
        val stableSystemInsets = B0.c_2.b(impl.i(519), impl.i(64))
        // Stored insets and listeners are touched only when either value differs from what the
        // provider holds.
        if (systemInsets != provider.c || stableSystemInsets != provider.d) {
            provider.c = systemInsets
            provider.d = stableSystemInsets
            val listeners = provider.b
            // Listeners are walked last to first; the first one with a non-empty callback list
            // makes this throw the exception from `A.v_2.c`.
            for (i in listeners.size - 1 downTo 0) {
                val callbacks = (listeners[i] as M0.a_2).a
                val last = callbacks.size - 1
                if (last >= 0) {
                    throw A.v_2.c(last, callbacks)
                }
            }
        }
        return insets
    }

    /**
     * Each branch stores or schedules the completer and returns a label string.
     */
    override fun u(completer: m0.h_2): Any {
        when (kind) {
            0 -> {
                val camera = target as B_2
                camera.n.e()
                val instance = camera.a
                var torchOffCallback: J3.v_2
                val lock = instance.a
                // Under `instance.a`, every entry of `b` moves to `c` and its release() gets a
                // kind-8 callback; `b` is then cleared, so a second call with an empty `b` reuses
                // the stored `d` or falls back to `K.k_2.w`.
                synchronized(lock) {
                    if (!instance.b.isEmpty()) {
                        var offset = instance.d
                        if (offset == null) {
                            // Created once and cached in `d`; its kind-6 dispatcher stores the
                            // completer on `instance`.
                            offset = I.f_2.L(TaskDispatcher(6, instance))
                            instance.d = offset
                        }
                        instance.c.addAll(instance.b.values)
                        for (cameraControlInternal in instance.b.values as Collection<G.G_2>) {
                            cameraControlInternal.release().a(
                                c_2(8, instance, cameraControlInternal),
                                T4.d_2.t()
                            )
                        }
                        instance.b.clear()
                        torchOffCallback = offset
                    } else {
                        torchOffCallback = instance.d ?: K.k_2.w
                    }
                }
                val executor = camera.d
                // The future is chained to `c_2(1, camera, completer)` on `camera.d`.
                torchOffCallback.a(c_2(1, camera, completer), executor)
                return "CameraX shutdownInternal"
            }
            6 -> {
                val repo = target as G.N_2
                val instance = repo.a
                // Locks `repo.a`, the same lock the kind-0 branch holds while reading `d`.
                synchronized(instance) {
                    repo.e = completer
                }
                return "CameraRepository-deinit"
            }
            7 -> {
                val node = target as o0_2
                T4.d_2.K().execute(c_2(13, node, completer))
                // The label carries the uptime in milliseconds.
                return "$node [fetch@${SystemClock.uptimeMillis()}]"
            }
            11 -> {
                val future = target as P.k_2
                future.p = completer
                return "SettableFuture hashCode: ${future.hashCode()}"
            }
            12 -> {
                val surfaceOutput = target as P.m_2
                surfaceOutput.h0 = completer
                return "SurfaceOutputImpl close future complete"
            }
            16 -> {
                val audioSource = target as Z.e_2
                val newSingleThreadExecutor = audioSource.a
                // Completion is delegated to a Z.b_2 (code 1) run on `audioSource.a`.
                val sharedReference = Z.b_2(1, audioSource, completer)
                newSingleThreadExecutor.execute(sharedReference)
                return "AudioSource-release"
            }
            else -> {
                val surfaceTextureEntry = target as g0.s_2
                surfaceTextureEntry.k.set(completer)
                return "textureViewImpl_waitForNextFrame"
            }
        }
    }

    /**
     * The second argument is ignored; this always builds the kind-25 no-op listener.
     */
    constructor(owner: G.m_2, ignored: k2.i0_2) : this(25, owner)

    override fun apply(input: Any?): J3.v_2 {
        val function = target as I.g_2
        // The function's result is cast to J3.v_2.
        return function.invoke(input) as J3.v_2
    }
}
