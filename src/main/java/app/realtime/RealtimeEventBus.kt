package app.realtime

import android.content.Context
import app.chat.model.RealtimeMessageEvent
import app.net.ApiServiceFactory
import app.remote.ChatRepository
import com.cysara.xiuliao.ImApp
import com.cysara.xiuliao.IncomingCallActivity
import kotlinx.coroutines.launch

/**
 * Hands every live event to the registered listeners. A new message from someone else that
 * arrives while the app is in the background also posts a notification, unless its room is muted
 * or message notifications are switched off.
 */
object RealtimeEventBus {
    fun dispatch(type: String, json: String, context: Context) {
        emit(type, json)
        IncomingCallActivity.onRealtimeEvent(context, type, json)
        if (type != "message" || ImApp.activeCount.get() > 0) return
        val event = runCatching { ApiServiceFactory.gson.fromJson(json, RealtimeMessageEvent::class.java) }.getOrNull() ?: return
        val repository = ChatRepository(context)
        if (repository.isCurrentUser(event.message.sender)) return
        // The Me tab's message-notification switch (MeSettingsActivity) turns them all off.
        if (!context.getSharedPreferences("im_me_prefs", Context.MODE_PRIVATE).getBoolean("notify_enabled", true)) return
        NotificationHelper.scope.launch {
            val room = repository.getRooms().getOrNull()?.firstOrNull { it.roomId == event.roomId }
            if (room?.muted != true) {
                MessageNotifier(event.message, context, event.roomId, event.message.body).notify()
            }
        }
    }

    fun emit(type: String, json: String) {
        MessageEventDispatcher.dispatch(type, json)
    }
}
