/*
 * A ContinuationImpl that keeps a label and saved values for MediaPreparer.prepareMedia. On resume
 * it stores the result, sets the sign bit of label and calls prepareMedia again with null
 * arguments and itself as the continuation.
 */
package app.media

import java.io.File
import kotlin.coroutines.jvm.internal.ContinuationImpl

class MediaLoadContinuation(
    val owner: MediaPreparer,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0

    var path: String? = null
    var source: Any? = null
    var file: File? = null
    var size: Long = 0L
    var input: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return owner.prepareMedia(
            context = null,
            uri = null,
            type = null,
            continuation = this
        )
    }
}
