/*
 * DispatchRunnable is a Runnable that holds three untyped slots (receiver, payload and extra) and
 * an integer kind, and run() picks one small task by kind. It casts the slots to the types that
 * task needs and then does one job: it delivers a result or error, updates a playback period
 * queue, forwards renderer or channel calls, handles an export failure, answers a camera
 * SurfaceRequest, resets an encoder, wires audio callbacks, delivers a Retrofit callback or
 * registers a camera state callback. The creator must fill the slots to match the kind, because a
 * mismatch throws ClassCastException only when run() executes. A kind with no branch of its own
 * falls into the else branch, which registers a state callback.
 */
package app.runner

import adapters.CallbackAdapter
import android.graphics.Bitmap
import android.media.metrics.EditingEndedEvent
import android.media.metrics.EditingSession
import android.media.metrics.MediaItemInfo
import android.os.Build
import android.util.ArrayMap
import android.util.Pair
import android.view.AttachedSurfaceControl
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.window.SurfaceSyncGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import androidx.camera.view.PreviewView
import androidx.media3.exoplayer.analytics.AnalyticsCollector
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import app.chat2.CallSetupAction
import app.net.ApiServiceFactory
import app.sdp.InvalidationClient
import app.ui.KeyExchangeUtils
import audio.AudioSource
import audio.AudioStreamHolder
import audio.AudioTask
import audio.RecordingCallback
import bridges.DeferredCallback
import camera.EntryProcessor
import camera.ResultValue
import camera.StateNames
import camera.Threads
import channels.MessageChannel
import checks.Checks
import collect.FrozenList
import collect.ListBuilder
import com.cysara.xiuliao.ChatActivity
import com.cysara.xiuliao.IncomingCallActivity
import com.google.common.util.concurrent.ListenableFuture
import compat.AudioRecordCompat
import compat.SurfaceControlCompat
import emoji.BackgroundLoader
import emoji.FontMetadataLoader
import emoji.LoadCallback
import emoji.MetadataLoader
import encoder.CallbackRunnable
import encoder.CallbackWrapper
import encoder.DataSpace
import encoder.EncodeError
import encoder.EncoderCallback
import encoder.EncoderConfig
import encoder.EncoderConfigBuilder
import encoder.EncoderImpl
import encoder.StateObservable
import encoder.SurfaceInput
import encoderconfig.DefaultConfigResolver
import encoderconfig.EncoderConfigs
import futures.AsyncResult
import futureutils.FailedResult
import futureutils.FutureCallbacks
import graphics.Transactions
import helpers.Util
import holders.ValueHolder
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import loading.LoaderCallback
import mediainfo.FrameTimestamps
import mediainfo.PeriodInfo
import org.webrtc.EglRenderer
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import platform.EditingEventCompat
import platform.SurfaceSyncCompat
import player.LoadEventForwarder
import player.QueueUpdateTask
import profiles.ProfileConfigResolver
import quirks.DeviceQuirks
import recorder.AudioStreamCallback
import recorder.MediaSpec
import recorder.SessionFutureTask
import recorder.SurfaceRequestTask
import recorder.SurfaceUpdateListener
import recorder.VideoRecorder
import retrofit2.Callback
import retrofit2.Response
import retrofit2.m_2
import session.SessionState
import state.CameraStateOwner
import state.MediaPeriodQueue
import state.StateCodes
import suppliers.ConfigSupplier
import support.EmojiConfigFactory
import support.SerialExecutor
import transformer.BitmapConsumer
import transformer.Closeables
import transformer.EditingMetrics
import transformer.ExportError
import transformer.ExportSession
import transformer.Exporter
import transformer.MuxerHandle
import transformer.ProgressHolder
import transition.AnimationEffect
import transition.EffectOperation
import video.EntryTarget
import video.RunState
import video.VideoEncoderSession

/**
 * 按 [kind] 选择要执行的任务；receiver/payload/extra 为该任务所需的三个参数。
 */
class DispatchRunnable(
    val receiver: Any?,
    val payload: Any?,
    val extra: Any?,
    val kind: Int,
) : Runnable {
    /**
     * Builds a kind-11 runner with the callback as receiver, the message as payload and the
     * throwable as extra. unusedCode is dropped, so it never affects what run does.
     */
    constructor(receiver: EncoderCallback, unusedCode: Int, message: String, error: Throwable) : this(receiver, message, error, 11)

    /**
     * Each branch returns straight after its own work. No kind reaches another kind's code, and
     * any kind without a listed branch runs the else branch at the end.
     */
    override fun run() {
        when (this.kind) {
            0 -> {
                // Kind 0 calls exactly one listener method. A non-null ResultValue goes to
                // onResult, and a null receiver sends the list held in extra to onErrors instead.
                val taskOrNull = this.receiver as ResultValue?
                val callback = this.payload as ResultDispatch
                if (taskOrNull != null) {
                    callback.listener.onResult(taskOrNull)
                } else {
                    callback.listener.onErrors(this.extra as List<*>)
                }
                return
            }
            1 -> {
                // Kind 1 reads receiver as the entry list, payload as the observer and extra as
                // the key to match.
                val entries = this.receiver as ArrayList<*>
                val observer = this.payload as androidx.lifecycle.D_2
                val key = this.extra as String
                try {
                    // Only the first entry whose key equals extra is used. If none matches,
                    // nothing is called, and an IllegalArgumentException from the lookup or from g
                    // is dropped, so run still returns normally.
                    val entry = entries.firstOrNull { (it as LifecycleEntry).key() == key } as LifecycleEntry?
                    entry?.lifecycle()?.g(observer)
                } catch (e: IllegalArgumentException) {
                    // 忽略 IllegalArgumentException
                }
                return
            }
            18 -> {
                // Kind 18 rebuilds the collector's period queue from the ListBuilder in payload,
                // with extra as the reading period.
                val tracker = this.receiver as QueueUpdateTask
                val list = (this.payload as ListBuilder).build()
                val oldIndicesMap = tracker.collector.player
                val primaryUrlWeak = tracker.collector.periodQueue
                // The queue is replaced by a frozen copy. A non-empty list sets the playing period
                // to its first element and the reading period to extra, while an empty list leaves
                // both at their previous values.
                primaryUrlWeak.queue = FrozenList.copyOf(list)
                if (!list.isEmpty()) {
                    primaryUrlWeak.playingPeriod = list.get(0) as MediaPeriodId
                    primaryUrlWeak.readingPeriod = this.extra as MediaPeriodId
                }
                // currentPlayerPeriod is computed only when it is still null, so a period already
                // chosen is kept across queue updates.
                if (primaryUrlWeak.currentPlayerPeriod == null) {
                    primaryUrlWeak.currentPlayerPeriod = MediaPeriodQueue.findCurrentPeriod(
                        oldIndicesMap,
                        primaryUrlWeak.queue as FrozenList,
                        primaryUrlWeak.playingPeriod as MediaPeriodId?,
                        primaryUrlWeak.period as PeriodInfo,
                    )
                }
                // Timelines are refreshed after the queue and periods are set, so the update sees
                // the new queue.
                primaryUrlWeak.updateTimelines(oldIndicesMap.currentTimeline())
                return
            }
            22 -> {
                // Kind 22 passes the renderer, the latch and the render listener to EglRenderer.b
                // unchanged.
                EglRenderer.b(this.receiver as EglRenderer, this.payload as CountDownLatch, this.extra as EglRenderer.RenderListener)
                return
            }
            21 -> {
                // Kind 21 passes the renderer, the latch and the frame listener to EglRenderer.f
                // unchanged.
                EglRenderer.f(this.receiver as EglRenderer, this.payload as CountDownLatch, this.extra as EglRenderer.FrameListener)
                return
            }
            19 -> {
                // Kind 19 takes the owner's analytics collector. It casts the Pair's first element
                // to Int and its second to MediaPeriodId, and hands both to onMediaLoadData with
                // the MediaLoadData from extra.
                val listener = (this.receiver as LoadEventForwarder).owner.analyticsCollector as AnalyticsCollector
                val loadEvent = this.payload as Pair<*, *>
                listener.onMediaLoadData(loadEvent.first as Int, loadEvent.second as MediaPeriodId, this.extra as MediaLoadData)
                return
            }
            20 -> {
                // 主线程上用 rootSurfaceControl 建 SyncGroup 并 add，再执行 extra。
                val loop = this.receiver as ValueHolder
                // When the view has no root surface control, the whole branch is skipped: no group
                // is stored in the holder and the extra runnable is not run.
                val parentSurfaceControl: AttachedSurfaceControl? = (this.payload as SurfaceView).rootSurfaceControl
                if (parentSurfaceControl != null) {
                    val group: SurfaceSyncGroup = SurfaceSyncCompat.newSyncGroup()
                    // The group goes into the holder before add is called. checkState throws if
                    // add returns false, and in that case extra never runs.
                    loop.value = group
                    Checks.checkState(group.add(parentSurfaceControl, org.webrtc.c_2(2)))
                    (this.extra as androidx.lifecycle.F_2).run()
                    // The empty transaction is applied on the next draw, after the extra runnable
                    // has run.
                    SurfaceControlCompat.applyTransactionOnDraw(parentSurfaceControl, Transactions.create())
                }
                return
            }
            23 -> {
                // Kind 23 passes the renderer, the I420 buffer and the frame to
                // VideoFileRenderer.d in that order.
                VideoFileRenderer.d(
                    this.receiver as VideoFileRenderer,
                    this.payload as VideoFrame.I420Buffer,
                    this.extra as VideoFrame,
                )
                return
            }
            26 -> {
                @Suppress("UNCHECKED_CAST")
                val listener = this.payload as Function1<Any?, Unit>
                // Kind 26 has the channel deliver the string in extra to the listener held in
                // payload.
                MessageChannel.deliver(
                    this.receiver as MessageChannel,
                    listener,
                    this.extra as String
                )
                return
            }
            17 -> {
                // Kind 17 handles an export error for the session in receiver. The encoder names
                // are read first, so they can be copied into the result later.
                val mediaPeriod = this.receiver as ExportSession
                val selections = (this.payload as ListBuilder).build()
                val manifestVal = mediaPeriod.encoderNames.audioEncoderName
                val manifest = manifestVal as String?
                val streamKey = mediaPeriod.encoderNames.videoEncoderName
                val streamKeyStr = streamKey as String?
                val seekPos = mediaPeriod.listenerHolder
                val loadData = this.extra as ExportError
                val cc = loadData.errorCode
                val controller = seekPos.value as Exporter
                // Error code 7003 while the exporter state is between 1 and 6 restarts the export
                // and reports nothing. The task and internal fields are cleared, the result
                // builder is reset with optimizationResult 6, and startInternal runs again with a
                // new MuxerHandle on the same output path. For example, code 7003 in state 3
                // restarts, while code 7003 in state 0 falls through to error reporting.
                if (cc == 7003) {
                    val ds = controller.state
                    if (ds == 5 || ds == 6 || ds == 1 || ds == 2 || ds == 3 || ds == 4) {
                        controller.exportTask = null
                        controller.internal = null
                        val ft = controller.resultBuilder
                        ft.reset()
                        ft.optimizationResult = 6
                        controller.state = 0
                        val targetRoot = controller.composition
                        val sourceRoot = MuxerHandle(controller.outputPath!!, controller.muxerFactory, controller.componentListener, 0, null, false)
                        controller.startInternal(targetRoot, sourceRoot, controller.componentListener, 0L)
                        return
                    }
                }
                (controller.resultBuilder.processedInputs as ListBuilder).addAll(selections)
                val ft = controller.resultBuilder
                // Each encoder name overwrites the builder's value only when it is non-null, so a
                // name that is already recorded is not wiped.
                if (manifest != null) {
                    ft.audioEncoderName = manifest
                }
                if (streamKeyStr != null) {
                    ft.videoEncoderName = streamKeyStr
                }
                ft.exportError = loadData
                // cleanup runs before the result is built and before listeners are notified.
                controller.cleanup()
                val ftRoot = ft.build()
                // The failure reaches listeners as a kind-8 CallbackTask queued under -1 and
                // flushed at once.
                val sourceRoot = CallbackTask(controller, ftRoot, loadData, 8)
                val dispatcher = controller.listeners
                dispatcher.queueEvent(-1, sourceRoot)
                dispatcher.flushEvents()
                // Metrics are reported only when canCollectMetrics is true. Without them, the
                // state reset below still happens.
                if (controller.canCollectMetrics()) {
                    val pair = ProgressHolder()
                    // A final progress percent is added only when getProgress returns 2; otherwise
                    // -1 marks it as absent and the setter is skipped.
                    val periodUid: Int = if (controller.getProgress(pair) == 2) {
                        pair.progress
                    } else {
                        -1
                    }
                    val reporter = controller.metricsReporter
                    val builder: EditingEndedEvent.Builder =
                        reporter.createEventBuilder(3).setErrorCode(EditingMetrics.ERROR_CODES.get(cc, 1))
                    if (periodUid != -1) {
                        EditingEventCompat.setFinalProgressPercent(builder, periodUid)
                    }
                    val list = EditingMetrics.mediaItemInfos(ftRoot.processedInputs)
                    for (i in list.indices) {
                        EditingEventCompat.addInputMediaItemInfo(builder, list[i] as MediaItemInfo)
                    }
                    EditingEventCompat.setOutputMediaItemInfo(builder, EditingMetrics.outputMediaItemInfo(ftRoot))
                    val playbackErrorEvent = builder.build()
                    val collector = reporter.session
                    // The reported flag limits each collector to one ended event. It is set only
                    // after a non-null editing session has received the event, so a null session
                    // leaves the flag false.
                    if (!collector.reported) {
                        val editingSession: EditingSession? = collector.editingSession
                        if (editingSession != null) {
                            editingSession.reportEditingEndedEvent(playbackErrorEvent)
                            collector.reported = true
                        }
                    }
                    // A failure while closing is logged and not rethrown, so the state reset below
                    // still runs.
                    try {
                        Closeables.close(collector)
                    } catch (e: Exception) {
                        Checks.logError("EditingMetricsCollector", "error while closing the metrics reporter", e)
                    }
                }
                // Both the metrics path and the plain path end with state 0 and a null internal.
                controller.state = 0
                controller.internal = null
                return
            }
            16 -> {
                // Kind 16 queues the Bitmap together with its frame timestamps on the consumer
                // that the holder wraps.
                val loop = receiver as ValueHolder
                (loop.value as BitmapConsumer).queueBitmap(payload as Bitmap, extra as FrameTimestamps)
                return
            }
            15 -> {
                // 收到新的 SurfaceRequest：若 Surface 已失效则拒绝，否则记录请求并尝试完成
                val owner = this.receiver as SurfaceViewPreview
                // Kind 15 cancels any pending work before it looks at the new request.
                val impl = owner.surfaceCallback
                impl.cancelPending()
                val pendingNoticeAfterCreate = impl.invalidated
                val request = this.payload as SurfaceRequest
                // If the surface was invalidated, the flag is cleared and the request is refused,
                // with its completer finished with null. Nothing else is recorded.
                if (pendingNoticeAfterCreate) {
                    impl.invalidated = false
                    request.willNotProvideSurface()
                    request.surfaceCompleter.complete(null)
                } else {
                    // Otherwise the request, the listener from extra and the target size are
                    // stored, and surfaceProvided is reset to false for this request.
                    impl.surfaceRequest = request
                    impl.listener = this.extra as CallbackTask
                    val size = request.resolution
                    impl.targetSize = size
                    impl.surfaceProvided = false
                    // When tryToComplete fails, the SurfaceView holder is pinned to the request's
                    // resolution, for example 1280x720, so that the next surface matches it.
                    if (!impl.tryToComplete()) {
                        Util.logDebug("SurfaceViewImpl", "Wait for new Surface creation.")
                        impl.owner.surfaceView.holder.setFixedSize(size.width, size.height)
                    }
                }
                return
            }
            14 -> {
                // Kind 14 posts a kind-0 CallbackRunnable only while the encoder state is not 8.
                // If the executor rejects the post, the rejection is logged rather than thrown.
                val executor = payload as Executor
                val targetLogic = extra as EncoderCallback
                val livePipeline = (receiver as CallbackWrapper).encoder
                if (livePipeline.state != 8) {
                    try {
                        executor.execute(CallbackRunnable(targetLogic, 0))
                    } catch (e: RejectedExecutionException) {
                        Util.logError(livePipeline.tag, "Unable to post to the supplied executor.", e)
                    }
                }
                return
            }
            13 -> {
                // Kind 13 maps the observer to its executor, replacing any earlier executor for
                // that observer. It then posts the current value through that executor, so a new
                // observer first sees the present state.
                val observable = receiver as StateObservable
                val observer = payload as StateObserver
                val executor = extra as Executor
                observable.observers[observer] = executor
                executor.execute(AudioTask(8, observer, observable.current))
                return
            }
            12 -> {
                // Kind 12 stops or resets the encoder in receiver, using the returned buffers in
                // payload and a truncation runnable in extra.
                val encoderImpl = receiver as EncoderImpl
                val buffers = payload as ArrayList<*>
                val truncation = extra as Runnable
                // The codec is touched only while the state is not 8. The buffer list is used only
                // for a debug log.
                if (encoderImpl.state != 8) {
                    if (!buffers.isEmpty()) {
                        Util.logDebug(encoderImpl.tag, "encoded data and input buffers are returned")
                    }
                    // Surface input that is still open, on a device without the crash quirk, is
                    // stopped or flushed according to stopRequired and then marked alreadyReset.
                    // Every other case just calls stop.
                    if (encoderImpl.encoderInput is SurfaceInput && !encoderImpl.inputClosed &&
                        DeviceQuirks.registry.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java) == null
                    ) {
                        if (encoderImpl.stopRequired) {
                            Util.logDebug(encoderImpl.tag, "mMediaCodec.stop()")
                            encoderImpl.mediaCodec.stop()
                        } else {
                            Util.logDebug(encoderImpl.tag, "mMediaCodec.flush()")
                            encoderImpl.mediaCodec.flush()
                        }
                        encoderImpl.alreadyReset = true
                    } else {
                        Util.logDebug(encoderImpl.tag, "mMediaCodec.stop()")
                        encoderImpl.mediaCodec.stop()
                    }
                }
                // Truncation runs in every state, including 8, and before the state is read.
                truncation.run()
                // 状态在 setState 之前读取一次
                val state = encoderImpl.state
                if (state == 7) {
                    encoderImpl.releaseInternal()
                } else {
                    if (!encoderImpl.alreadyReset) {
                        encoderImpl.reset()
                    }
                    encoderImpl.setState(1)
                    // A previous state of 5 or 6 restarts the encoder, and state 6 also pauses it
                    // again. For example, state 6 goes through setState(1), then startInternal,
                    // then pauseInternal.
                    if (state == 5 || state == 6) {
                        encoderImpl.startInternal()
                        if (state == 6) {
                            encoderImpl.pauseInternal()
                        }
                    }
                }
                return
            }
            11 -> {
                val message = payload as String
                val e = extra as Throwable
                val error = EncodeError(message, e)
                (receiver as EncoderCallback).onEncodeError(error)
                return
            }
            10 -> {
                // Kind 10 requires the stream to be unstarted and not released before it replaces
                // the stream callback and its executor.
                val stream = (receiver as AudioStreamHolder).stream
                val callback = payload as AudioStreamCallback
                val executor = extra as SerialExecutor
                Util.checkState("AudioStream can not be started when setCallback.", !stream.started.get())
                stream.checkNotReleased()
                stream.streamCallback = callback
                stream.callbackExecutor = executor
                // On Android Q and later, an existing recording callback is unregistered and then
                // registered again with the new executor; a new one is created only if none
                // exists. Below Q no recording callback is registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val previous = stream.recordingCallback
                    if (previous != null) {
                        AudioRecordCompat.unregisterRecordingCallback(stream.audioRecord, previous)
                    }
                    if (stream.recordingCallback == null) {
                        stream.recordingCallback = RecordingCallback(stream)
                    }
                    AudioRecordCompat.registerRecordingCallback(stream.audioRecord, executor, stream.recordingCallback)
                }
                return
            }
            9 -> {
                // Kind 9 stores the executor and callback only when the source's state ordinal is
                // 0. Ordinals 1 and 2 throw AssertionError, and any other ordinal leaves the
                // source unchanged.
                val source = receiver as AudioSource
                val k = StateCodes.ordinal(source.state)
                if (k != 0) {
                    if (k == 1 || k == 2) {
                        throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                    }
                } else {
                    source.callbackExecutor = payload as SerialExecutor
                    source.callback = extra as CallbackAdapter
                }
                return
            }
            7 -> {
                // Kind 7 must run on the main thread. It sets the cancellation flag before
                // removing the listener from both the registry list and the active set.
                Util.checkState("Surface update cancellation should only occur on main thread.", Threads.isMainThread())
                (receiver as AtomicBoolean).set(true)
                val listener = extra as SurfaceUpdateListener
                val updater = payload as SurfaceUpdater
                @Suppress("UNCHECKED_CAST")
                val listeners = updater.registry.listeners as ArrayList<Any?>
                listeners.remove(listener)
                updater.activeListeners.remove(listener)
                return
            }
            8 -> {
                // Kind 8 ends the child view's transition on the parent first, and only then
                // completes the effect through its operation.
                val parent = this.receiver as ViewGroup
                val effect = this.extra as AnimationEffect
                parent.endViewTransition(this.payload as View)
                (effect.info.operation as EffectOperation).completeEffect(effect)
                return
            }
            6 -> {
                // Kind 6 sets up a video encoder session for a new SurfaceRequest, with extra as
                // the input timebase.
                val task = receiver as SurfaceRequestTask
                val request = payload as SurfaceRequest
                val imageSurface = extra as Timebase
                // 已被服务的请求，或已由当前编码会话使用的同一请求，直接忽略
                var ignore = request.isServiced()
                // The request is skipped if it is already serviced, or if the current session
                // (ordinal 1 or 3) already holds this same request object. Ordinals 0, 2 and 4 go
                // on to build a new session, and any other ordinal throws IllegalStateException.
                if (!ignore) {
                    val currentSession = task.recorder.encoderSession
                    val k = StateCodes.ordinal(currentSession.state)
                    if (k == 1 || k == 3) {
                        ignore = currentSession.surfaceRequest === request
                    } else if (k != 0 && k != 2 && k != 4) {
                        throw IllegalStateException("State " + StateNames.describe(currentSession.state) + " is not handled")
                    }
                }
                if (ignore) {
                    Util.logWarn(
                        "Recorder",
                        "Ignore the SurfaceRequest $request isServiced: ${request.isServiced()} VideoEncoderSession: ${task.recorder.encoderSession} has been configured with a persistent in-progress recording.",
                    )
                    return
                }
                val recorder = task.recorder
                val newSession = VideoEncoderSession(recorder.encoderFactory, recorder.sequentialExecutor, recorder.executor)
                val latestRecipe = VideoRecorder.currentValue(recorder.mediaSpecSource) as MediaSpec
                val dynamicRange = request.dynamicRange
                // The encoder settings come from the request's dynamic range, the latest media
                // spec and the recorder's profiles.
                val encoderConfigs = EncoderConfigs.resolveMimeInfo(dynamicRange, latestRecipe, recorder.encoderProfiles)
                val videoSpec = latestRecipe.videoSpec
                val size = request.resolution
                val frameRange = request.expectedFrameRate
                val deferrableSurface = encoderConfigs.profile
                val configSupplier: ConfigSupplier
                // When an encoder profile is present, the profile resolver is filled field by
                // field; otherwise the default resolver is built from the same inputs without a
                // profile.
                if (deferrableSurface != null) {
                    val profileResolver = ProfileConfigResolver()
                    configSupplier = profileResolver
                    profileResolver.mimeType = encoderConfigs.mimeType
                    profileResolver.timebase = imageSurface
                    profileResolver.videoSpec = videoSpec
                    profileResolver.surfaceSize = size
                    profileResolver.videoProfile = deferrableSurface
                    profileResolver.dynamicRange = dynamicRange
                    profileResolver.frameRateRange = frameRange
                } else {
                    configSupplier = DefaultConfigResolver(encoderConfigs.mimeType, imageSurface, videoSpec, size, dynamicRange, frameRange)
                }
                var dSurface = configSupplier.get() as EncoderConfig
                val hwDataSpaceTarget = recorder.dataSpaceQuirkEnabled
                // The data space is rewritten only when the config leaves it UNSPECIFIED, the
                // recorder flag is on and the device quirk is present. Every field is copied, and
                // only the data space becomes STANDARD_DEFAULT.
                if (dSurface.dataSpace === DataSpace.UNSPECIFIED) {
                    val dvQuirk = DeviceQuirks.registry.get(MediaCodecDefaultDataSpaceQuirk::class.java) as MediaCodecDefaultDataSpaceQuirk?
                    if (hwDataSpaceTarget && dvQuirk != null) {
                        // MediaCodecDefaultDataSpaceQuirk
                        val originalSurface = DataSpace.STANDARD_DEFAULT
                        val builder = EncoderConfigBuilder()
                        builder.mimeType = dSurface.mimeType
                        builder.profile = dSurface.profile
                        builder.inputTimebase = dSurface.inputTimebase
                        builder.resolution = dSurface.resolution
                        builder.colorFormat = dSurface.colorFormat
                        builder.dataSpace = dSurface.dataSpace
                        builder.frameRate = dSurface.frameRate
                        builder.captureFrameRate = dSurface.captureFrameRate
                        builder.keyFrameInterval = dSurface.keyFrameInterval
                        builder.bitrate = dSurface.bitrate
                        builder.dataSpace = originalSurface
                        dSurface = builder.build()
                    }
                }
                // The final config is stored on the recorder before the session is configured.
                recorder.encoderConfig = dSurface
                // A new session must still be in ordinal 0; otherwise configuring yields a failed
                // result instead of throwing.
                val configureFuture: AsyncResult<*> = if (StateCodes.ordinal(newSession.state) != 0) {
                    FailedResult(1, IllegalStateException("configure() shouldn't be called in " + StateNames.describe(newSession.state)))
                } else {
                    // The session moves to state 2 and gets its ready and released futures before
                    // the configure future starts. Its callback runs on the session's own serial
                    // executor, and the future is returned in a non-cancellable form.
                    newSession.state = 2
                    newSession.surfaceRequest = request
                    Util.logDebug("VideoEncoderSession", "Create VideoEncoderSession: $newSession")
                    newSession.readyFuture = Util.futureOf(SessionFutureTask(newSession, 0))
                    newSession.releasedFuture = Util.futureOf(SessionFutureTask(newSession, 1))
                    val configured = Util.futureOf(CallbackTask(newSession, request, dSurface, 3))
                    FutureCallbacks.addCallback(configured, ValueHolder(6, newSession), newSession.sequentialExecutor as SerialExecutor)
                    FutureCallbacks.nonCancellable(configured)
                }
                // The recorder switches to the new session even if configuring failed. The kind-23
                // adapter then sees that outcome on the recorder's sequential executor.
                recorder.encoderSession = newSession
                FutureCallbacks.addCallback(configureFuture, CallbackAdapter(task, newSession, 23, false), recorder.sequentialExecutor)
                return
            }
            5 -> {
                // Kind 5 loads emoji font metadata on the pool passed in extra.
                val provider = receiver as BackgroundLoader
                val completable = payload as LoaderCallback
                val ex = extra as ThreadPoolExecutor
                try {
                    // A missing font config throws, and the catch below handles it like any other
                    // failure.
                    val config = EmojiConfigFactory.create(provider.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fdIEx = config.metadataLoader as FontMetadataLoader
                    // The pool is set on the loader while its lock is held, before loading starts.
                    synchronized(fdIEx.lock) {
                        fdIEx.executor = ex
                    }
                    (config.metadataLoader as MetadataLoader).load(LoadCallback(completable, ex))
                } catch (t: Throwable) {
                    // On any failure the loader callback gets onFailed and the pool is shut down.
                    completable.onFailed(t)
                    ex.shutdown()
                }
                return
            }
            4 -> {
                // Kind 4 runs only payload when the session is ready, and only extra when it is
                // not.
                val event = receiver as SessionState
                val didEnd = event.ready
                if (didEnd) {
                    (payload as Runnable).run()
                } else {
                    (extra as Runnable).run()
                }
                return
            }
            3 -> {
                // Kind 3 hands the target and one map entry to processEntry.
                val layout = receiver as EntryProcessor
                val layoutObj = payload as EntryTarget
                val entry = extra as Map.Entry<*, *>
                layout.processEntry(layoutObj, entry)
                return
            }
            2 -> {
                // Kind 2 runs payload when the run state is active and extra otherwise, so exactly
                // one of the two runs.
                val layout = receiver as RunState
                val didEnd = layout.active
                if (didEnd) {
                    (payload as Runnable).run()
                } else {
                    (extra as Runnable).run()
                }
                return
            }
            27 -> {
                @Suppress("UNCHECKED_CAST")
                val call = (receiver as DeferredCallback).target as m_2<Any?>
                @Suppress("UNCHECKED_CAST")
                val callback = payload as Callback<Any?>
                @Suppress("UNCHECKED_CAST")
                val response = extra as Response<Any?>
                // Kind 27: if the call was cancelled, the callback gets onFailure with
                // IOException("Canceled") instead of the response it already has.
                if (call.v.isCanceled()) {
                    callback.onFailure(call, IOException("Canceled"))
                } else {
                    callback.onResponse(call, response)
                }
            }
            28 -> {
                @Suppress("UNCHECKED_CAST")
                val call = (receiver as DeferredCallback).target as m_2<Any?>
                @Suppress("UNCHECKED_CAST")
                val callback = payload as Callback<Any?>
                // Kind 28 forwards the throwable from extra to onFailure for the same call.
                val t = extra as Throwable
                callback.onFailure(call, t)
            }
            else -> {
                // Any other kind registers a camera state callback. Adding it to the set ignores a
                // duplicate, while the executor map entry is replaced by the executor from
                // payload.
                val registry = (receiver as CameraStateOwner).callbackRegistry
                @Suppress("UNCHECKED_CAST")
                val callbacks = registry.callbacks as HashSet<Any?>
                val callback = extra as StateCallback
                callbacks.add(callback)
                @Suppress("UNCHECKED_CAST")
                val executors = registry.executors as ArrayMap<Any?, Any?>
                executors.put(callback, payload as Executor)
                return
            }
        }
    }
}
