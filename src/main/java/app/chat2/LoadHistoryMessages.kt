/*
 * Loads an older page of chat history above the current list while keeping the visible row fixed
 * on screen, then updates whether more history exists.
 */
package app.chat2

import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.cysara.xiuliao.ChatActivity

suspend fun ChatActivity.loadHistoryMessages(
    firstEventId: Long,
) {
    // 1. 请求历史消息
    repository
        .fetchMessages(
            roomId = roomId,
            limit = 80,
            fromEventExclusive = firstEventId,
        ).onSuccess { result ->
            // 2. 记录当前滚动位置
            val layoutManager = messageRecyclerView.layoutManager as LinearLayoutManager
            // The first visible row and its top offset are saved before inserting so the viewport
            // can be restored.
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val offsetToTop =
                layoutManager.findViewByPosition(firstVisibleItem)?.top ?: 0

            // 3. 过滤本地已删除的消息
            val historyAdapter = adapter
            val newMessages =
                result.messages.filter {
                    !repository.isDeletedLocally(roomId, it.eventId)
                }

            // 4. 去重并排序
            val currentList = historyAdapter.messages
            // add returns false for known IDs, so the filter drops messages already shown and
            // repeats within the batch.
            val existingIds = currentList.mapTo(mutableSetOf()) { it.eventId }

            val sortedHistory =
                newMessages
                    .filter { existingIds.add(it.eventId) }
                    .sortedWith(compareBy { it.timestamp })

            // 5. 更新 UI
            val insertedCount =
                if (sortedHistory.isNotEmpty()) {
                    historyAdapter.prefetchMedia(sortedHistory)
                    currentList.addAll(0, sortedHistory)
                    historyAdapter.notifyItemRangeInserted(0, sortedHistory.size)
                    sortedHistory.size
                } else {
                    0
                }

            if (insertedCount > 0) {
                // Rows shift down by insertedCount: row 3 at offset -20 with 10 inserted becomes
                // row 13 at -20.
                layoutManager.scrollToPositionWithOffset(
                    firstVisibleItem + insertedCount,
                    offsetToTop,
                )
            }

            hasOlderMessages = result.hasMore
        }.onFailure {
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
        }

    // Cleared on failure too, so a later load can start.
    isLoadingHistory = false
}
