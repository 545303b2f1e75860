/*
 * Holds one candidate string with its sdpMid, which may be null, and its sdpMLineIndex.
 */
package app.chat.model

data class CallCandidateRequest(val sdpMid: String?, val sdpMLineIndex: Int, val candidate: String)
