/*
 * Holds the resume state for UserDetailActivity.loadBalance: when resumed, it stores the result
 * value, marks labelState and calls loadBalance again with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.chat2

import com.cysara.xiuliao.UserDetailActivity
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * completion is the caller's continuation, passed on to ContinuationImpl.
 */
class UserDetailContinuation(val activity: UserDetailActivity, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var cachedActivity: UserDetailActivity? = null
    var resumeResult: Any? = null
    var labelState = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        resumeResult = result.value
        // Sets the sign bit of labelState while leaving its lower bits as they are, before
        // loadBalance reads this object again.
        labelState = labelState or Integer.MIN_VALUE
        return UserDetailActivity.loadBalance(activity, this)
    }
}
