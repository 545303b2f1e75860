/*
 * Gson fills roomId from the JSON field named room_id.
 */
package app.chat.model

import com.google.gson.annotations.SerializedName

data class CreateDmResponse(@SerializedName("room_id") val roomId: String)
