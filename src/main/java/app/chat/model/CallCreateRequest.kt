/*
 * Groups callee id, room id, type, offer and caller key, with every field required.
 */
package app.chat.model

data class CallCreateRequest(
    val calleeId: Long,
    val roomId: String,
    val type: String,
    val offer: String,
    val callerKey: String,
)
