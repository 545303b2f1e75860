/*
 * Carries one target string as the body for creating a DM.
 */
package app.chat.model

data class CreateDmRequest(val target: String)
