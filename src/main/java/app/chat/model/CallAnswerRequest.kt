/*
 * Carries an answer string and a callee key together as one request value.
 */
package app.chat.model

data class CallAnswerRequest(val answer: String, val calleeKey: String)
