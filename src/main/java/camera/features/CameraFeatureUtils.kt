/*
 * Decides which feature group a session config can run with, and supplies mostly no-op
 * implementations of several listener, provider and transformer interfaces plus a collection
 * factory keyed by an integer. resolveFeatureGroup first classifies each use case with
 * getCaptureType, then checks that every required feature has a matching use case, and only then
 * passes the config and filtered preferred features to a resolver built from the camera info. A
 * successful resolution returns its group, and any other outcome throws IllegalArgumentException.
 * createLinePath is a separate helper that builds a single-segment Path.
 */
package camera.features

import android.graphics.Path
import app.adapter.ChatRoomSendLambda
import app.adapter.ConversationRefreshJob
import app.adapter.ConversationRefreshJob2
import app.adapter.ExecutorConfig
import app.adapter.UseCase
import app.base.ValueTransformer
import app.check.SessionChecker
import app.collect.CollectionFactory
import app.collect.DefaultCollection
import app.runner.CameraInfoInternal
import app.runner.OutputConfig
import app.runner.OutputConfigProvider
import app.runner.SessionSpec
import app.stream.StreamSharingUseCase
import app.ui.CameraUiListener
import app.ui.KeyExchangeUtils
import app.video.VideoCaptureUtils
import camera.core.CaptureType
import camera.core.FeatureGroup
import camera.core.FeatureObserver
import camera.feature.types.ImageCaptureFeature
import camera.feature.types.PreviewFeature
import camera.feature.types.StreamSharingFeature
import camera.feature.types.VideoCaptureFeature
import camera.resolve.MissingFeature
import camera.resolve.ResolutionNotSupported
import camera.resolve.ResolutionSuccess
import camera.resolve.UnsupportedUseCase
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

/**
 * Apart from create(), the overrides do nothing or return fixed answers, so variant is the only
 * state that changes behaviour.
 */
open class ResolvedFeatureGroup(
    // Selects which collection create() produces
    @JvmField val variant: Int
) : FeatureObserver, OutputConfigProvider, CameraUiListener, SessionChecker, ValueTransformer, CollectionFactory {

    /**
     * extra is accepted but dropped; instances built either way behave the same for a given
     * variant.
     */
    constructor(variant: Int, extra: Any?) : this(variant)

    override fun onFrameChanged(left: Int, top: Int, right: Int, flag: Boolean) {}

    /**
     * Identity transform: the input is returned unchanged, including null.
     */
    override fun apply(value: Any?): Any? = value

    override fun onMessage(message: String?) {}

    override fun onStart() {}

    override fun close() {}

    /**
     * Reports every session config as unsupported, whatever its contents.
     */
    override fun isSessionConfigSupported(sessionConfig: SessionSpec): Boolean = false

    override fun onBoundsChanged(left: Int, top: Int, right: Int, bottom: Int) {}

    override fun getOutputConfig(index: Int): OutputConfig? = null

    override fun isEnabled(index: Int): Boolean = false

    /**
     * Each call returns a new, empty instance. Variants 21 to 28 each select one java.util type,
     * and any other value, such as 0 or 29, falls back to DefaultCollection(true). The TreeSet,
     * TreeMap and ConcurrentSkipListMap variants use natural ordering, so they only accept
     * mutually comparable elements or keys.
     */
    override fun create(): Any = when (variant) {
        21 -> TreeSet<Any>()
        22 -> LinkedHashSet<Any>()
        23 -> ArrayDeque<Any>()
        24 -> ArrayList<Any>()
        25 -> ConcurrentSkipListMap<Any, Any>()
        26 -> ConcurrentHashMap<Any, Any>()
        27 -> TreeMap<Any, Any>()
        28 -> LinkedHashMap<Any, Any>()
        else -> DefaultCollection(true)
    }

    companion object {
        @JvmStatic
        fun getCaptureType(useCase: UseCase): CaptureType {
            // Checks run in order and the first match wins, so a ChatRoomSendLambda is PREVIEW
            // even if VideoCaptureUtils would also accept it. Any unrecognised use case gets
            // UNDEFINED, which resolveFeatureGroup rejects.
            return when {
                useCase is ChatRoomSendLambda -> CaptureType.PREVIEW
                useCase is ConversationRefreshJob -> CaptureType.IMAGE_CAPTURE
                VideoCaptureUtils.isVideoCapture(useCase) -> CaptureType.VIDEO_CAPTURE
                useCase is StreamSharingUseCase -> CaptureType.STREAM_SHARING
                else -> CaptureType.UNDEFINED
            }
        }

        @JvmStatic
        fun createLinePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            // For example, (0, 0, 10, 5) gives a path that moves to (0,0) and draws one straight
            // segment to (10,5), with no closing line.
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        @JvmStatic
        fun resolveFeatureGroup(sessionConfig: ConversationRefreshJob2, cameraInfoInternal: CameraInfoInternal): FeatureGroup? =
            ExecutorConfig(cameraInfoInternal).let { resolver ->
                KeyExchangeUtils.log(
                    "ResolvedFeatureGroup",
                    "resolveFeatureGroup: sessionConfig = $sessionConfig, lensFacing = ${cameraInfoInternal.lensFacing()}"
                )
                val requiredFeatures = sessionConfig.requiredFeatures
                val preferredFeatures = sessionConfig.preferredFeatures
                // With no features at all, the method returns null before any use case is checked,
                // so unsupported use cases go unreported in this case.
                if (requiredFeatures.isEmpty() && preferredFeatures.isEmpty()) {
                    null
                } else {
                    require(requiredFeatures.isNotEmpty() || preferredFeatures.isNotEmpty()) {
                        "Must have at least one required or preferred feature"
                    }
                    val useCases = sessionConfig.useCases
                    // Both flags are computed once and reused by the required-feature checks and
                    // the preferred-feature filter.
                    val hasImageCapture = useCases.any { it is ConversationRefreshJob }
                    val hasPreviewOrVideoCapture =
                        useCases.any { it is ChatRoomSendLambda || VideoCaptureUtils.isVideoCapture(it) }
                    // Elvis chain with a fixed priority: an unsupported use case is reported
                    // first, then the first required feature without a matching use case, and only
                    // when both are absent is the resolver called. For example, with only an image
                    // capture use case and a required PreviewFeature, the result is MissingFeature
                    // and the resolver never runs.
                    when (
                        val unsupportedUseCaseOrMissingFeature = useCases
                            .firstOrNull { getCaptureType(it) == CaptureType.UNDEFINED }
                            ?.let { UnsupportedUseCase(it) }
                            ?: requiredFeatures.firstNotNullOfOrNull {
                                // Feature types outside these four never produce MissingFeature,
                                // so they always pass this check.
                                when (it) {
                                    is ImageCaptureFeature -> if (!hasImageCapture) MissingFeature(
                                        CaptureType.IMAGE_CAPTURE.toString(), it
                                    ) else null
                                    is PreviewFeature, is VideoCaptureFeature, is StreamSharingFeature -> {
                                        // A stream sharing requirement is met by preview or video
                                        // capture use cases, not by a StreamSharingUseCase.
                                        if (!hasPreviewOrVideoCapture) {
                                            MissingFeature(
                                                "${CaptureType.PREVIEW} or ${CaptureType.VIDEO_CAPTURE}",
                                                it
                                            )
                                        } else {
                                            null
                                        }
                                    }
                                    else -> null
                                }
                            } ?: resolver.resolve(
                                sessionConfig,
                                // Image capture preferences only count when an image capture use case is bound
                                preferredFeatures.filter {
                                    // Unlike preferred features, required image capture features
                                    // are not filtered; they fail earlier as MissingFeature.
                                    it !is ImageCaptureFeature || hasImageCapture
                                },
                                0,
                                emptyList()
                            )
                    ) {
                        is ResolutionSuccess -> {
                            // The group found by the resolver is returned as-is. Every non-success
                            // outcome below becomes an IllegalArgumentException for the caller.
                            val resolvedFeatureGroup = unsupportedUseCaseOrMissingFeature.group
                            KeyExchangeUtils.log(
                                "ResolvedFeatureGroup",
                                "resolvedFeatureGroup = $resolvedFeatureGroup"
                            )
                            resolvedFeatureGroup
                        }
                        is ResolutionNotSupported -> throw IllegalArgumentException("Feature group is not supported")
                        is UnsupportedUseCase -> throw IllegalArgumentException("${unsupportedUseCaseOrMissingFeature.useCase} is not supported")
                        is MissingFeature -> throw IllegalArgumentException("${unsupportedUseCaseOrMissingFeature.message} must be added for ${unsupportedUseCaseOrMissingFeature.feature}")
                    }
                }
            }
    }
}
