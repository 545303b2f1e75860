/*
 * Pages through update events from the last acknowledged pts in batches of 500, persisting each
 * page's events and pts. Rooms whose history was cleared or that were deleted lose their cached
 * latest message.
 */
package app.remote

import app.chat.EventListener
import app.realtime.MessageEventDispatcher

// 拉取增量同步事件，直到没有更多
class PollEventsLambda(
    private val repository: ChatRepository,
    private val listener: EventListener,
) : suspend () -> Unit {
    override suspend fun invoke() {
        var lastAckedPts = repository.messageStore.getLastAckedPts()
        var page = repository.api.getUpdates(lastAckedPts, 500)
        while (true) {
            repository.messageStore.saveEvents(page.events)
            page.events.forEach { event ->
                val roomId = event.data.roomId
                // Events without a roomId are skipped, so only room-scoped clears and deletions
                // touch the cache.
                if ((event.eventName == "history_cleared" || event.eventName == "room_deleted") && roomId != null) {
                    MessageEventDispatcher.latestMessages.remove(roomId)
                }
            }
            repository.messageStore.saveCurrentPts(page.currentPts)
            // Requiring currentPts to exceed the pts just requested stops the loop when the server
            // reports hasMore but makes no progress.
            if (page.hasMore && page.currentPts > lastAckedPts) {
                lastAckedPts = repository.messageStore.getLastAckedPts()
                page = repository.api.getUpdates(lastAckedPts, 500)
            } else break
        }
    }
}
