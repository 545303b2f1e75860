package app.adapter

import android.content.Context
import java.util.UUID

/**
 * The install's device id, made once and kept apart from the session, so logging out keeps it.
 */
object AppInfo {
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("im_device", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
